/*
 * Maps an HTTP response to a result or an exception by status class: 2xx goes to processSuccess,
 * 3xx to processRedirect and everything else to processError, which reads the body and throws.
 * Subclasses override these hooks, and any exception they raise, checked or not, leaves
 * handleResponse through ExceptionPropagator.throwUnchecked.
 */
package com.valraria.client.tools.http;

import com.valraria.client.tools.login.NotAuthorizedException;

import java.io.IOException;
import java.io.InputStreamReader;

import net.model3.io.IOHelper;
import net.model3.lang.ExceptionPropagator;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class SimpleResponseHandler<T> implements ResponseHandler<T> {

	public T handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		try {	
			if (isSuccess(statusCode)) {
				return processSuccess(response);
			}
			else if (statusCode>=300 && statusCode<=399) {
				return processRedirect(response);
			}
			else {
				return processError(response);
			}
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
		
	}

	public boolean isSuccess(int statusCode) {
		return statusCode>=200 && statusCode<=299;
	}

	public T processRedirect(HttpResponse response) throws Exception {
		return processError(response);
	}

	public T processError(HttpResponse response) throws Exception {
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// The body is read before branching so every thrown exception carries the server's text; a
		// 504, for example, becomes a ServerUnavailableException holding that body.
		String content = IOHelper.readFully(new InputStreamReader(response.getEntity().getContent()));
		
		if (statusCode==403 || statusCode==401) {
			throw new NotAuthorizedException(content);
		}
		else if (statusCode==503 || statusCode==504 || statusCode==502) {
			throw new ServerUnavailableException(content);
		}
		throw new RuntimeException("invalid http response "+statusCode+":"+statusLine.getReasonPhrase()+"\n"+content);
	}

	/**
	 * The default 2xx result is null; overriding this is how a subclass yields a value.
	 */
	public T processSuccess(HttpResponse response) throws Exception {
		return null;
	}
}
