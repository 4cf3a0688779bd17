/*
 * Builds an Apache HttpClient that asks for gzip and unpacks gzip responses through its own
 * interceptors instead of the builder's default compression handling.
 */
package com.valraria.client.tools.http;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.impl.client.HttpClientBuilder;

public class GZipContentHandler {
	public static HttpClient createHttpClient() {
		// Default compression handling is disabled first, so only gzip is requested.
		return HttpClientBuilder.create().disableContentCompression()
				.addInterceptorLast(new RequestAcceptEncoding(Collections.singletonList("gzip")))
				.addInterceptorLast(new ResponseContentEncoding()).build();
	}
}
