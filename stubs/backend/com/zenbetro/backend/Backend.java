/*
 * Stand-in for the app's own server, which can't be had here (its sign-in part is not rebuilt).
 * A small HTTP server on 127.0.0.1: form POSTs to <webServicePath>/<Name> are answered with JSON
 * carrying "ErrorCode", computed from the input and from users, persons and records kept in
 * memory, seeded from data.json beside this file. Endpoints live in the *Api classes; WebPages
 * serves the web pages the web-shell screens show.
 * It is also the HTTP proxy for the outside sites the app reads (the tests set the JVM's
 * http.proxyHost/http.proxyPort to it): a request with an absolute URI goes to the Site
 * registered for its host.
 */
package com.zenbetro.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Backend {
	/** Must match AppConfig.webServicePath. */
	public static final String SERVICE_PATH = "/FaceService";

	public interface Endpoint {
		JsonObject call(Map<String, String> params, HttpExchange exchange);
	}

	/** An outside site, answered from what the request asks (full URI in getRequestURI()). */
	public interface Site {
		void serve(HttpExchange exchange) throws IOException;
	}

	public final JsonObject data;
	final Map<String, Endpoint> endpoints = new HashMap<>();
	final Map<String, Site> sites = new HashMap<>();
	/** This server's own web pages (GET), by path. */
	final Map<String, Site> pages = new HashMap<>();
	public final Set<String> tokens = new HashSet<>();
	/** The last SMS code sent to each phone number (AccountApi). */
	public final Map<String, String> smsCodes = new HashMap<>();
	private final HttpServer server;

	public Backend(int port) throws IOException {
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/backend/data.json"), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		AccountApi.install(this);
		ProductSite.install(this);
		NewsSites.install(this);
		WebPages.install(this);
		FaceApi.install(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void register(String name, Endpoint endpoint) {
		endpoints.put(name, endpoint);
	}

	/** Makes this server the JVM's HTTP proxy; requests to 127.0.0.1 and localhost still go direct. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port()));
	}

	public void registerSite(String host, Site site) {
		sites.put(host, site);
	}

	public static void log(String text) {
		System.out.println("[backend] " + text);
	}

	/** 9999 unless the request carries an AccessToken this server gave out. */
	public boolean tokenValid(HttpExchange exchange) {
		return tokens.contains(exchange.getRequestHeaders().getFirst("AccessToken"));
	}

	public static JsonObject code(int errorCode) {
		JsonObject o = new JsonObject();
		o.addProperty("ErrorCode", errorCode);
		return o;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestURI().getHost();
			if (host != null) {
				Site site = sites.get(host);
				log("proxy " + ex.getRequestMethod() + " " + ex.getRequestURI());
				if (site == null) {
					reply(ex, 404, "text/plain", "not found");
				} else {
					synchronized (this) {
						site.serve(ex);
					}
				}
				return;
			}
			String path = ex.getRequestURI().getPath();
			if (pages.containsKey(path)) {
				pages.get(path).serve(ex);
				return;
			}
			Endpoint e = path.startsWith(SERVICE_PATH + "/") ? endpoints.get(path.substring(SERVICE_PATH.length() + 1)) : null;
			if (e == null) {
				reply(ex, 404, "text/plain", "not found");
				return;
			}
			String form = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			ex.setAttribute("form", form);
			Map<String, String> params = parseForm(form);
			JsonObject out;
			synchronized (this) {
				out = e.call(params, ex);
			}
			log(path + " " + params.keySet() + " -> ErrorCode " + out.get("ErrorCode"));
			reply(ex, 200, "application/json; charset=utf-8", out.toString());
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return params;
	}
}
