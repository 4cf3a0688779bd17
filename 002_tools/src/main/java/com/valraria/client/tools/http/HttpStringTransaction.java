/*
 * Transaction whose handler returns the whole response body as a string, decoded with the platform
 * default charset because the reader is given none, and forwards isSuccess to the transaction so
 * subclasses set the success rule.
 */
package com.valraria.client.tools.http;

import java.io.InputStreamReader;

import net.model3.io.IOHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public abstract class HttpStringTransaction extends HttpTransaction<String> {
	@Override
	public ResponseHandler<String> createResponseHandler() {
		return new SimpleResponseHandler<String>() {
			@Override
			public String processSuccess(HttpResponse resp) throws Exception {
				return IOHelper.readFully(new InputStreamReader(resp
						.getEntity().getContent()));
			}

			@Override
			public boolean isSuccess(int statusCode) {
				return HttpStringTransaction.this.isSuccess(statusCode);
			}
		};
	}
}
