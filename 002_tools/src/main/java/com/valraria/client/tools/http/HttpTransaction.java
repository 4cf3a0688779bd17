/*
 * Template for one request: execute takes the subclass's prepared request and response handler and
 * runs them on a new client from GZipContentHandler. It then shuts that client's connection
 * manager down whatever happens, and any exception, checked or not, leaves execute unchecked.
 */
package com.valraria.client.tools.http;

import net.model3.lang.ExceptionPropagator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpTransaction<T> {
	public abstract HttpRequest prepareRequest();

	public abstract ResponseHandler<T> createResponseHandler();

	/**
	 * Inclusive 2xx range: 200 and 299 succeed, while 199 and 300 fail.
	 */
	public boolean isSuccess(int statusCode) {
		return statusCode >= 200 && statusCode <= 299;
	}

	public T execute() {
		HttpRequest httpRequest = prepareRequest();

		HttpClient httpClient = GZipContentHandler.createHttpClient();
		try {
			HttpRequestBase httpUriRequest = httpRequest.toHttpRequestBase();
			return httpClient.execute(httpUriRequest, createResponseHandler());
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
