/*
 * Tests how HttpRequest is turned into an Apache request, and HttpStringTransaction's round trip
 * against TestServer. The first test needs no server: it checks form encoding of query parameters,
 * the joined Cookie header and the default POST method. The others register replies on TestServer
 * and check that gzipped bodies are decoded whole and that error statuses become specific
 * exceptions.
 */
package com.valraria.client.tools.http;

import static org.junit.Assert.*;

import com.valraria.client.tools.TestServer;
import com.valraria.client.tools.login.NotAuthorizedException;

import org.apache.http.client.methods.HttpRequestBase;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTransactionTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Runs a transaction whose request sets only the URL, so it uses the default POST. Returns the
	 * body as a string or throws what the transaction throws.
	 */
	static String post(final String path) {
		return new HttpStringTransaction() {
			@Override
			public HttpRequest prepareRequest() {
				HttpRequest request = new HttpRequest();
				request.setUrl(TestServer.url().subPath(path));
				return request;
			}
		}.execute();
	}

	@Test
	public void requestCarriesEncodedQueryCookiesAndHeadersOnlyWhenGiven() throws Exception {
		HttpRequest request = new HttpRequest();
		request.setUrl("http://scan.example/api/x");
		request.addUrlParm("u", "ann lee&co");
		request.addUrlParm("p", "\u00e9=1");
		request.addCookie("sess", "s1");
		request.addCookie("k", "v");
		request.addHeader("X-Test", "yes");
		HttpRequestBase method = request.toHttpRequestBase();
		assertEquals("POST", method.getMethod());
		// A space becomes +, & becomes %26, é becomes its two UTF-8 bytes %C3%A9 and = becomes
		// %3D. Parameters keep their insertion order.
		assertEquals("http://scan.example/api/x?u=ann+lee%26co&p=%C3%A9%3D1", method.getURI().toString());
		// Cookies are joined in insertion order with a semicolon and no space.
		assertEquals("sess=s1;k=v", method.getFirstHeader("Cookie").getValue());
		assertEquals("yes", method.getFirstHeader("X-Test").getValue());

		// a plain one has neither
		request = new HttpRequest();
		request.setUrl("http://scan.example/api/x");
		request.setMethod(HttpMethods.GET);
		method = request.toHttpRequestBase();
		assertEquals("GET", method.getMethod());
		assertEquals("http://scan.example/api/x", method.getURI().toString());
		assertNull(method.getFirstHeader("Cookie"));
	}

	@Test
	public void gzippedAnswerIsReadWhole() {
		TestServer.reply("/t/text", 200, "hello\nworld\n");
		assertEquals("hello\nworld\n", post("/t/text"));
		// The client asked for gzip, so TestServer compressed the reply; the equality above shows
		// it was decoded, trailing newline included.
		assertEquals("gzip", TestServer.seen.get("/t/text").acceptEncoding);
		assertEquals("POST", TestServer.seen.get("/t/text").method);
	}

	@Test
	public void errorStatusesMapToExceptions() {
		for (int code : new int[] { 401, 403 }) {
			assertEquals(NotAuthorizedException.class, failure(code).getClass());
		}
		for (int code : new int[] { 502, 503, 504 }) {
			assertEquals(ServerUnavailableException.class, failure(code).getClass());
		}
		// Any other non-success status, a redirect included, becomes a plain RuntimeException
		// whose message starts with the code.
		for (int code : new int[] { 302, 404, 500 }) {
			RuntimeException e = failure(code);
			assertEquals(RuntimeException.class, e.getClass());
			assertTrue(e.getMessage(), e.getMessage().startsWith("invalid http response " + code));
		}
		// For 401 the exception's message is the response body.
		assertEquals("status 401", failure(401).getMessage());
	}

	/**
	 * Returns the exception thrown for the given status, or fails the test if the call succeeds.
	 */
	static RuntimeException failure(int code) {
		TestServer.reply("/t/fail", code, "status " + code);
		try {
			post("/t/fail");
		} catch (RuntimeException e) {
			return e;
		}
		throw new AssertionError("no failure for " + code);
	}
}
