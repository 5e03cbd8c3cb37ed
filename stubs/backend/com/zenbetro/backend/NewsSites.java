/* Stand-in backend: the social-insurance news sites the news pages scrape (www.hi.si.gov.cn,
 * www.xjylrlzy.gov.cn), reached through the proxy. Their list and article pages are generated
 * from data.json's "news" (newest first) in the markup the app selects. */
package com.zenbetro.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NewsSites {

	static void install(Backend b) {
		JsonArray news = b.data.getAsJsonArray("news");
		// 海南: a list of li (link, [date]) in .xwzx; an article's title, source and date in
		// .xiangxi dd, its text in .xiangxi_cen
		b.registerSite("www.hi.si.gov.cn", ex -> {
			String path = ex.getRequestURI().getPath();
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
			JsonObject item = item(news, path, "/sbxwzxsbxw/news(\\d+)\\.html");
			if ("/sbxwzxsbxw/".equals(path)) {
				html.append("<div class=\"xwzx\"><ul>");
				for (int i = 0; i < news.size(); i++) {
					JsonObject n = news.get(i).getAsJsonObject();
					html.append("<li><a href=\"./news").append(i + 1).append(".html\">").append(text(n, "title"))
							.append("</a><i>[").append(text(n, "date")).append("]</i></li>");
				}
				html.append("</ul></div>");
			} else if (item != null) {
				html.append("<div class=\"xiangxi\"><dl><dd><h3>").append(text(item, "title")).append("</h3><em><i>来源：")
						.append(text(item, "source")).append("</i><i>").append(text(item, "date"))
						.append("</i></em><div class=\"xiangxi_cen\">").append(text(item, "content")).append("</div></dd></dl></div>");
			} else {
				Backend.reply(ex, 404, "text/plain", "not found");
				return;
			}
			Backend.reply(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
		});
		// 新疆: rows (·, link, (date)) in the second table of #window10024 (news) or #window10040
		// (policy pages); an article's text between the ContentStart and ContentEnd anchors
		b.registerSite("www.xjylrlzy.gov.cn", ex -> {
			String path = ex.getRequestURI().getPath();
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
			JsonObject item = item(news, path, "/zxzx/xwdt/news(\\d+)\\.htm");
			if ("/zxzx/xwdt/index.htm".equals(path) || "/zwgk/zcjd/index.htm".equals(path)) {
				html.append("<div id=\"").append(path.startsWith("/zwgk/") ? "window10040" : "window10024")
						.append("\"><table><tr><td>新闻动态</td></tr></table><table>");
				for (int i = 0; i < news.size(); i++) {
					JsonObject n = news.get(i).getAsJsonObject();
					html.append("<tr><td>·</td><td><a href=\"/zxzx/xwdt/news").append(i + 1).append(".htm\">")
							.append(text(n, "title")).append("</a></td><td class=\"title_date_align_css\">(")
							.append(text(n, "date")).append(")</td></tr>");
				}
				html.append("</table></div>");
			} else if (item != null) {
				html.append("<h1>").append(text(item, "title")).append("</h1><div><a name=\"ContentStart\"></a>")
						.append(text(item, "content")).append("<a name=\"ContentEnd\"></a></div>");
			} else {
				Backend.reply(ex, 404, "text/plain", "not found");
				return;
			}
			Backend.reply(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
		});
	}

	/** The news item an article path names (numbered from 1), or null. */
	private static JsonObject item(JsonArray news, String path, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(path);
		if (!m.matches()) {
			return null;
		}
		int i = Integer.parseInt(m.group(1)) - 1;
		return i >= 0 && i < news.size() ? news.get(i).getAsJsonObject() : null;
	}

	private static String text(JsonObject o, String key) {
		return o.get(key).getAsString();
	}
}
