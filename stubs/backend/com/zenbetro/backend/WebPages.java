/* Stand-in backend: the server's web pages that the web-shell screens show (rootPage, aboutUsURL):
 * plain HTML from data.json's "pages", and a start picture that SysConfig's start_pic can name. */
package com.zenbetro.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

class WebPages {
	static void install(Backend b) {
		JsonObject pages = b.data.getAsJsonObject("pages");
		for (Map.Entry<String, JsonElement> e : pages.entrySet()) {
			String html = e.getValue().getAsString();
			b.pages.put(e.getKey(), ex -> {
				Backend.log(ex.getRequestMethod() + " " + e.getKey());
				Backend.reply(ex, 200, "text/html; charset=utf-8", html);
			});
		}
		b.pages.put("/startpic.png", ex -> {
			BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(0x2E7D32));
			g.fillRect(0, 0, 90, 160);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream os = ex.getResponseBody()) {
				png.writeTo(os);
			}
		});
	}
}
