/*
 * Stand-in for the app's own server, which can't be had here (its sign-in part is not rebuilt).
 * A small HTTP server on 127.0.0.1: form POSTs to <webServicePath>/<Name> are answered with JSON
 * carrying "ErrorCode", computed from the input and from users, persons and records kept in
 * memory, seeded from data.json beside this file. Endpoints live in the *Api classes; WebPages
 * serves the web pages the web-shell screens show.
 * It is also the HTTP proxy for the outside sites the app reads (the tests set the JVM's
 * http.proxyHost/http.proxyPort to it): a request with an absolute URI goes to the Site
 * registered for its host. HttpServer answers no CONNECT, so the JVM's https proxy is a second
 * port: CONNECT to a host registered with registerSecureSite is tunnelled to a local TLS listener
 * whose certificate (made by the JDK's keytool into target/, trusted through
 * javax.net.ssl.trustStore) names those hosts, and served by the same sites.
 */
package com.zenbetro.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	/** Must match AppConfig.webServicePath. */
	public static final String SERVICE_PATH = "/FaceService";
	/** The TLS listener's key and certificate; also the JVM's trust store (useAsProxy). */
	static final String KEY_STORE = "target/backend-tls.p12";
	static final String STORE_PASS = "backend";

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
	/** Hosts also served over https, through the tunnel. */
	final Set<String> secureHosts = new HashSet<>();
	/** This server's own web pages (GET), by path. */
	final Map<String, Site> pages = new HashMap<>();
	public final Set<String> tokens = new HashSet<>();
	/** The last SMS code sent to each phone number (AccountApi). */
	public final Map<String, String> smsCodes = new HashMap<>();
	private final HttpServer server;
	private final HttpsServer tls;
	private final ServerSocket tunnel;

	public Backend(int port) throws Exception {
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/backend/data.json"), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		AccountApi.install(this);
		ProductSite.install(this);
		NewsSites.install(this);
		WebPages.install(this);
		FaceApi.install(this);
		UpdateService.install(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		tls.createContext("/", this::handle);
		tls.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!tunnel.isClosed()) {
				try {
					Socket client = tunnel.accept();
					daemon(() -> connect(client));
				} catch (IOException e) {
				}
			}
		});
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** A key pair whose certificate names the secure hosts, made once by keytool. */
	private SSLContext tlsContext() throws Exception {
		if (!new File(KEY_STORE).exists()) {
			new File(KEY_STORE).getParentFile().mkdirs();
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", KEY_STORE, "-storepass", STORE_PASS, "-alias", "backend",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=backend stand-in",
					"-ext", "SAN=dns:" + String.join(",dns:", secureHosts)).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASS.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Answers one CONNECT: for a secure host, pipes the bytes both ways to the TLS listener. */
	private void connect(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int ch = in.read();
				if (ch < 0) {
					return;
				}
				head.append((char) ch);
			}
			String[] line = head.toString().split(" ");
			String host = line[1].replaceAll(":\\d+$", "");
			log("proxy " + line[0] + " " + line[1]);
			OutputStream out = c.getOutputStream();
			if (!"CONNECT".equals(line[0]) || !secureHosts.contains(host)) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), tls.getAddress().getPort())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Thread back = daemon(() -> pipe(s, c));
				pipe(c, s);
				back.join();
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	/** Copies from one socket to the other until the first ends, then ends the other's output. */
	private static void pipe(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = from.getInputStream().read(buf)) > 0) {
				to.getOutputStream().write(buf, 0, n);
			}
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
		}
	}

	public void register(String name, Endpoint endpoint) {
		endpoints.put(name, endpoint);
	}

	/**
	 * Makes this server the JVM's HTTP proxy, and its tunnel the https proxy, and has the JVM trust
	 * the TLS listener's certificate; requests to 127.0.0.1 and localhost still go direct.
	 */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
	}

	public void registerSite(String host, Site site) {
		sites.put(host, site);
	}

	/** A site reached over https (at install, before the certificate is made). */
	public void registerSecureSite(String host, Site site) {
		registerSite(host, site);
		secureHosts.add(host);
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
			String host = ex instanceof HttpsExchange ? ex.getRequestHeaders().getFirst("Host") : ex.getRequestURI().getHost();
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
