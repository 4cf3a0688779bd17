/*
 * Transaction whose handler deserializes the response body through
 * ObjectInputStreamResponseHandler, forwarding isSuccess to the transaction's own.
 */
package com.valraria.client.tools.http;

import org.apache.http.client.ResponseHandler;

public abstract class HttpObjectTransaction<T> extends HttpTransaction<T> {
	@SuppressWarnings("serial")
	@Override
	public ResponseHandler<T> createResponseHandler() {
		return new ObjectInputStreamResponseHandler<T>() {
			@Override
			public boolean isSuccess(int statusCode) {
				return HttpObjectTransaction.this.isSuccess(statusCode);
			}
		};
	}
}
