/*
 * Runs one shared HttpServer on a free loopback port for the client tool tests. A single handler
 * for every path records the request in seen, then answers with the status and body registered
 * through reply, or 404 when none is registered. The server is created once, but every call to
 * start points ServerUrlProvider at it again. A test that redirected the provider can therefore
 * restore it.
 */
package com.valraria.client.tools;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import net.model3.guice.DependencyInjector;
import net.model3.net.UrlX;

/** A loopback HTTP server for the tests: answers each path as told, gzips when asked, remembers the last request per path. */
public class TestServer {
	public static class Seen {
		public String method, query, cookie, acceptEncoding, body;
	}

	/**
	 * Maps a path to {status, body}. The maps are static, so a reply stays for later tests until a
	 * new one replaces it.
	 */
	static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
	public static final Map<String, Seen> seen = new ConcurrentHashMap<>();
	static HttpServer server;

	/** Starts the server once and points ServerUrlProvider at it. */
	public static synchronized void start() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; url() reads the actual port back.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> {
				Seen s = new Seen();
				s.method = ex.getRequestMethod();
				s.query = ex.getRequestURI().getRawQuery();
				s.cookie = ex.getRequestHeaders().getFirst("Cookie");
				s.acceptEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
				s.body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				// Only the latest request per path is kept, keyed by the path without its query.
				seen.put(ex.getRequestURI().getPath(), s);
				Object[] reply = replies.getOrDefault(ex.getRequestURI().getPath(), new Object[] { 404, "no such path" });
				byte[] body = ((String) reply[1]).getBytes("UTF-8");
				// The reply is compressed whenever the request's Accept-Encoding mentions gzip, so
				// tests can check that the client decodes it.
				if (s.acceptEncoding != null && s.acceptEncoding.contains("gzip")) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
						out.write(body);
					}
					body = zipped.toByteArray();
					ex.getResponseHeaders().set("Content-Encoding", "gzip");
				}
				// The declared length is that of the bytes actually sent, compressed or not.
				ex.sendResponseHeaders((Integer) reply[0], body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
		DependencyInjector.getInstance(ServerUrlProvider.class).set(url());
	}

	public static UrlX url() {
		// Valid only after start, since start is what sets server.
		InetSocketAddress address = server.getAddress();
		return new UrlX("http://" + address.getAddress().getHostAddress() + ":" + address.getPort());
	}

	public static void reply(String path, int status, String body) {
		replies.put(path, new Object[] { status, body });
	}
}
