/*
 * Stand-in backend: the account endpoints (access token, login, SMS codes, registration, password
 * reset and change, link to a staff account).
 */
package com.zenbetro.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class AccountApi {

	static void install(Backend b) {
		JsonObject app = b.data.getAsJsonObject("app");
		b.register("GetAccessToken", (p, ex) -> {
			if (!md5(app.get("AppID").getAsString()).equals(p.get("AppID"))
					|| !md5(app.get("Secret").getAsString()).equals(p.get("Secret"))) {
				return Backend.code(9001);
			}
			String token = UUID.randomUUID().toString();
			b.tokens.add(token);
			JsonObject o = Backend.code(0);
			o.addProperty("AccessToken", token);
			return o;
		});
		b.register("Login", (p, ex) -> {
			JsonObject user = findUser(b, p.get("PhoneNumber"));
			if (user == null) {
				return Backend.code(9202);
			}
			if (!user.get("Password").getAsString().equals(p.get("Password"))) {
				return Backend.code(9201);
			}
			JsonObject o = Backend.code(0);
			o.add("User", userInfo(user));
			return o;
		});
		Random random = new Random();
		Map<String, Long> sentAt = new HashMap<>();
		Set<String> verified = new HashSet<>();
		b.register("GetVerificationCode", (p, ex) -> {
			String phone = p.get("PhoneNumber");
			if (phone == null || phone.isEmpty()) {
				return Backend.code(9001);
			}
			Long last = sentAt.get(phone);
			if (last != null && System.currentTimeMillis() - last < 60000) {
				return Backend.code(9002);
			}
			sentAt.put(phone, System.currentTimeMillis());
			String code = String.format("%06d", random.nextInt(1000000));
			b.smsCodes.put(phone, code);
			Backend.log("SMS code for " + phone + ": " + code);
			return Backend.code(0);
		});
		b.register("Register", (p, ex) -> {
			String phone = p.get("PhoneNumber");
			if (findUser(b, phone) != null) {
				return Backend.code(9102);
			}
			if (!codeMatches(b, p)) {
				return Backend.code(9101);
			}
			b.smsCodes.remove(phone);
			JsonObject user = new JsonObject();
			user.addProperty("PhoneNumber", phone);
			user.addProperty("Password", p.get("Password"));
			b.data.getAsJsonArray("users").add(user);
			return Backend.code(0);
		});
		b.register("VerifyVerificationCode", (p, ex) -> {
			if (findUser(b, p.get("PhoneNumber")) == null) {
				return Backend.code(9402);
			}
			if (!codeMatches(b, p)) {
				return Backend.code(9401);
			}
			b.smsCodes.remove(p.get("PhoneNumber"));
			verified.add(p.get("PhoneNumber"));
			return Backend.code(0);
		});
		// the new password is taken only for a number whose code was verified just before
		b.register("ResetPassword", (p, ex) -> {
			JsonObject user = findUser(b, p.get("PhoneNumber"));
			if (user == null) {
				return Backend.code(9501);
			}
			if (!verified.remove(p.get("PhoneNumber"))) {
				return Backend.code(9401);
			}
			user.addProperty("Password", p.get("NewPassword"));
			return Backend.code(0);
		});
		b.register("ChangePassword", (p, ex) -> {
			if (!b.tokenValid(ex)) {
				return Backend.code(9999);
			}
			JsonObject user = findUser(b, p.get("PhoneNumber"));
			if (user == null) {
				return Backend.code(9302);
			}
			if (!user.get("Password").getAsString().equals(p.get("OldPassword"))) {
				return Backend.code(9301);
			}
			user.addProperty("Password", p.get("NewPassword"));
			return Backend.code(0);
		});
		b.register("AssociateStaff", (p, ex) -> {
			if (!b.tokenValid(ex)) {
				return Backend.code(9999);
			}
			JsonObject user = findUser(b, p.get("PhoneNumber"));
			if (user == null) {
				return Backend.code(9902);
			}
			JsonObject staff = null;
			for (JsonElement e : b.data.getAsJsonArray("staff")) {
				if (e.getAsJsonObject().get("UserAccount").getAsString().equals(p.get("UserAccount"))) {
					staff = e.getAsJsonObject();
				}
			}
			if (staff == null) {
				return Backend.code(9903);
			}
			if (!staff.get("Password").getAsString().equals(p.get("Password"))) {
				return Backend.code(9901);
			}
			JsonObject info = userInfo(staff);
			for (String key : info.keySet()) {
				user.add(key, info.get(key));
			}
			JsonObject o = Backend.code(0);
			o.add("User", info);
			return o;
		});
	}

	static boolean codeMatches(Backend b, Map<String, String> p) {
		String code = b.smsCodes.get(p.get("PhoneNumber"));
		return code != null && code.equals(p.get("VerificationCode"));
	}

	static JsonObject findUser(Backend b, String phone) {
		for (JsonElement e : b.data.getAsJsonArray("users")) {
			if (e.getAsJsonObject().get("PhoneNumber").getAsString().equals(phone)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static JsonObject userInfo(JsonObject user) {
		JsonObject u = new JsonObject();
		for (String key : new String[] { "UserAccount", "UserName", "BlongedCommunity", "BlongedUnit" }) {
			u.addProperty(key, user.has(key) ? user.get(key).getAsString() : "");
		}
		return u;
	}

	/** The app's password encoding (StringUtils.md5Hex). */
	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
