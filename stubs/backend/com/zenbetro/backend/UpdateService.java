/* Stand-in backend: the outside update service the update check asks (www.pgyer.com, over https
 * through the proxy's tunnel). getAppKeyByShortcut and view answer from data.json's "update" (the
 * published appVersion and its appUpdateDescription), install serves its "package" as the file; an
 * unknown shortcut, aKey or _api_key gets a non-zero code. */
package com.zenbetro.backend;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class UpdateService {

	static void install(Backend b) {
		b.registerSecureSite("www.pgyer.com", ex -> {
			JsonObject update = b.data.getAsJsonObject("update");
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = Backend.parseForm("GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
					: new String(Backend.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			String appKey = text(update, "appKey");
			boolean known = text(update, "_api_key").equals(p.get("_api_key"));
			JsonObject data = new JsonObject();
			if ("/apiv1/app/getAppKeyByShortcut".equals(path) && known && text(update, "shortcut").equals(p.get("shortcut"))) {
				data.addProperty("appKey", appKey);
				data.addProperty("appVersion", text(update, "appVersion"));
			} else if ("/apiv1/app/view".equals(path) && known && appKey.equals(p.get("aKey"))) {
				data.addProperty("appVersion", text(update, "appVersion"));
				data.addProperty("appUpdateDescription", text(update, "appUpdateDescription"));
			} else if ("/apiv1/app/install".equals(path) && known && appKey.equals(p.get("aKey"))) {
				byte[] apk = text(update, "package").getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				ex.sendResponseHeaders(200, apk.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(apk);
				}
				return;
			} else {
				Backend.reply(ex, path.endsWith("/install") ? 404 : 200, "application/json; charset=utf-8", "{\"code\":1001}");
				return;
			}
			JsonObject out = new JsonObject();
			out.addProperty("code", 0);
			out.add("data", data);
			Backend.reply(ex, 200, "application/json; charset=utf-8", out.toString());
		});
	}

	private static String text(JsonObject o, String key) {
		return o.get(key).getAsString();
	}
}
