/* Stand-in backend: the account endpoints (access token, login). */
package com.zenbetro.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

	/** The app's password encoding (StringUtils.encrypt). */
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
