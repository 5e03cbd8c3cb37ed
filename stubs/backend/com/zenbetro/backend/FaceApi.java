/*
 * Stand-in backend: the face endpoints. Persons (CP0100, AAC003 name, AAC002 ID number, ZGYINFO
 * hotline, CPE001 modelling status 0/3/4/5/6, UserAccount of the staff member they belong to,
 * optional State 9604/9605) and identification records (CP0100, Operator, CommandCode, CP0202 ms)
 * come from data.json and are kept in memory. Face comparison is not rebuilt: a set of images that
 * all decode as pictures is accepted.
 */
package com.zenbetro.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class FaceApi {
	/** Fewer images than this are refused (the app takes 11; the capture screen's default is 5). */
	static final int MIN_IMAGES = 5;

	private final Backend b;
	/** Last accepted image of each record, by record, for the history's face (CP3111). */
	private final Map<JsonObject, byte[]> faces = new HashMap<>();
	/** CP0100 of persons whose manual identification (OfflineIdentify) awaits review. */
	private final List<String> manualPending = new ArrayList<>();

	private FaceApi(Backend b) {
		this.b = b;
	}

	static void install(Backend b) {
		FaceApi api = new FaceApi(b);
		b.register("VerifyIDCard", (p, ex) -> b.tokenValid(ex) ? api.verifyIdCard(p) : Backend.code(9999));
		b.register("DynamicIdentify", (p, ex) -> b.tokenValid(ex) ? api.dynamicIdentify(p, ex) : Backend.code(9999));
		b.register("OfflineIdentify", (p, ex) -> b.tokenValid(ex) ? api.offlineIdentify(p) : Backend.code(9999));
		b.register("GetIdentificationHistory", (p, ex) -> b.tokenValid(ex) ? api.history(p) : Backend.code(9999));
		b.register("GetIdentificationInfo", (p, ex) -> b.tokenValid(ex) ? api.personList(p, "已认证", "未认证") : Backend.code(9999));
		b.register("GetModelingInfo", (p, ex) -> b.tokenValid(ex) ? api.personList(p, "已建模", "未建模") : Backend.code(9999));
	}

	/** 9601 unknown name/number; 9604/9605 from the person's State; else by CPE001: 5 → 0, 3 → 9603, others → 9602. */
	private JsonObject verifyIdCard(Map<String, String> p) {
		JsonObject person = null;
		for (JsonElement e : b.data.getAsJsonArray("persons")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("AAC003").getAsString().equals(p.get("Name"))
					&& o.get("AAC002").getAsString().equalsIgnoreCase(String.valueOf(p.get("IDCardNo")))) {
				person = o;
			}
		}
		if (person == null) {
			return Backend.code(9601);
		}
		int cpe = person.get("CPE001").getAsInt();
		int code = person.has("State") ? person.get("State").getAsInt() : cpe == 5 ? 0 : cpe == 3 ? 9603 : 9602;
		JsonObject o = Backend.code(code);
		o.addProperty("CP0100", person.get("CP0100").getAsString());
		o.addProperty("ZGYINFO", person.get("ZGYINFO").getAsString());
		o.addProperty("CPE001", cpe);
		return o;
	}

	/**
	 * ImageList: Base64 JPEGs. Unknown UserID 9601; fewer than MIN_IMAGES 9701; one that does not
	 * decode as a picture 9704. CommandCode 2002 records an identification; 1002 (or 9602) puts the
	 * person's model under review (CPE001 3).
	 */
	private JsonObject dynamicIdentify(Map<String, String> p, HttpExchange ex) {
		JsonObject person = person(p.get("UserID"));
		if (person == null) {
			return Backend.code(9601);
		}
		List<String> images = values(ex, "ImageList");
		if (images.size() < MIN_IMAGES) {
			return Backend.code(9701);
		}
		byte[] last = null;
		for (String image : images) {
			last = picture(image);
			if (last == null) {
				return Backend.code(9704);
			}
		}
		if ("2002".equals(p.get("CommandCode"))) {
			JsonObject record = new JsonObject();
			record.addProperty("CP0100", person.get("CP0100").getAsString());
			record.addProperty("Operator", p.get("Operator"));
			record.addProperty("CommandCode", "2002");
			record.addProperty("CP0202", System.currentTimeMillis());
			b.data.getAsJsonArray("records").add(record);
			faces.put(record, last);
		} else {
			person.addProperty("CPE001", 3);
		}
		Backend.log("DynamicIdentify " + person.get("AAC003").getAsString() + ": " + images.size() + " images accepted");
		return Backend.code(0);
	}

	/** One photo for review: 8903 unknown person, 8902 already identified this year, 8901 one awaits review. */
	private JsonObject offlineIdentify(Map<String, String> p) {
		JsonObject person = person(p.get("UserID"));
		if (person == null) {
			return Backend.code(8903);
		}
		String id = person.get("CP0100").getAsString();
		if (identifiedThisYear(person)) {
			return Backend.code(8902);
		}
		if (manualPending.contains(id)) {
			return Backend.code(8901);
		}
		if (picture(p.get("Image")) == null) {
			return Backend.code(8904);
		}
		manualPending.add(id);
		return Backend.code(0);
	}

	/** The Operator's identifications, newest first, PageNumber from 1. */
	private JsonObject history(Map<String, String> p) {
		List<JsonObject> mine = new ArrayList<>();
		for (JsonElement e : b.data.getAsJsonArray("records")) {
			if (e.getAsJsonObject().get("Operator").getAsString().equals(p.get("Operator"))) {
				mine.add(0, e.getAsJsonObject());
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject r : page(mine, p)) {
			JsonObject person = person(r.get("CP0100").getAsString());
			JsonObject item = new JsonObject();
			item.addProperty("AAC003", person.get("AAC003").getAsString());
			item.addProperty("AAC002", person.get("AAC002").getAsString());
			item.addProperty("CP0202", "/Date(" + r.get("CP0202").getAsLong() + ")/");
			if (faces.containsKey(r)) {
				JsonArray bytes = new JsonArray();
				for (byte x : faces.get(r)) {
					bytes.add(x & 0xff);
				}
				item.add("CP3111", bytes);
			}
			list.add(item);
		}
		JsonObject o = Backend.code(0);
		o.add("IdentificationList", list);
		return o;
	}

	/**
	 * The persons of the staff account UserAccount whose name or ID number holds SearchCriteria;
	 * SearchType yes/no keeps those identified this year (or modelled, CPE001 5) or the others.
	 */
	private JsonObject personList(Map<String, String> p, String yes, String no) {
		boolean modelling = yes.equals("已建模");
		String keyword = p.containsKey("SearchCriteria") ? p.get("SearchCriteria") : "";
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : b.data.getAsJsonArray("persons")) {
			JsonObject o = e.getAsJsonObject();
			boolean done = modelling ? o.get("CPE001").getAsInt() == 5 : identifiedThisYear(o);
			if (!o.get("UserAccount").getAsString().isEmpty() && o.get("UserAccount").getAsString().equals(p.get("UserAccount"))
					&& (o.get("AAC003").getAsString().contains(keyword) || o.get("AAC002").getAsString().contains(keyword))
					&& !(yes.equals(p.get("SearchType")) && !done) && !(no.equals(p.get("SearchType")) && done)) {
				found.add(o);
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject o : page(found, p)) {
			JsonObject item = new JsonObject();
			for (String key : new String[] { "CP0100", "AAC003", "AAC002", "ZGYINFO", "CPE001" }) {
				item.add(key, o.get(key));
			}
			item.addProperty("CPF001", identifiedThisYear(o) ? 1 : 0);
			list.add(item);
		}
		int size = Integer.parseInt(p.get("PageSize"));
		JsonObject out = Backend.code(0);
		out.add("AdvanceAgeElderList", list);
		out.addProperty("TotalPage", String.valueOf((found.size() + size - 1) / size));
		out.addProperty("TotalCount", String.valueOf(found.size()));
		return out;
	}

	private JsonObject person(String cp0100) {
		for (JsonElement e : b.data.getAsJsonArray("persons")) {
			if (e.getAsJsonObject().get("CP0100").getAsString().equals(cp0100)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private boolean identifiedThisYear(JsonObject person) {
		if (person.has("State") && person.get("State").getAsInt() == 9605) {
			return true;
		}
		Calendar start = Calendar.getInstance();
		start.set(start.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		for (JsonElement e : b.data.getAsJsonArray("records")) {
			JsonObject r = e.getAsJsonObject();
			if (r.get("CP0100").equals(person.get("CP0100")) && r.get("CP0202").getAsLong() >= start.getTimeInMillis()) {
				return true;
			}
		}
		return false;
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int number = Integer.parseInt(p.get("PageNumber"));
		int size = Integer.parseInt(p.get("PageSize"));
		int from = Math.min(all.size(), Math.max(0, (number - 1) * size));
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/** The image bytes of Base64 text that decodes as a picture, else null. */
	private static byte[] picture(String base64) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(base64);
			return ImageIO.read(new ByteArrayInputStream(bytes)) == null ? null : bytes;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Every value of a repeated form key (the app sends lists as key=a&key=b&...). */
	static List<String> values(HttpExchange ex, String key) {
		List<String> out = new ArrayList<>();
		for (String pair : String.valueOf(ex.getAttribute("form")).split("&")) {
			if (pair.startsWith(key + "=")) {
				try {
					out.add(URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8"));
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return out;
	}
}
