/* Stand-in backend: the outside barcode service the EAN lookup posts to (www.liantu.com), reached
 * through the proxy. It answers a known ean with the product's fields from data.json's
 * "products", an unknown one with an empty object. */
package com.zenbetro.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class ProductSite {

	static void install(Backend b) {
		JsonObject products = b.data.getAsJsonObject("products");
		b.registerSite("www.liantu.com", ex -> {
			if (!"/tiaoma/query.php".equals(ex.getRequestURI().getPath())) {
				Backend.reply(ex, 404, "text/plain", "not found");
				return;
			}
			Map<String, String> p = Backend.parseForm(new String(Backend.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			String ean = String.valueOf(p.get("ean"));
			JsonObject product = products.has(ean) ? products.getAsJsonObject(ean) : new JsonObject();
			Backend.reply(ex, 200, "application/json; charset=utf-8", product.toString());
		});
	}
}
