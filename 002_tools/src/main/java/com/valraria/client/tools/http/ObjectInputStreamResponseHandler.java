/*
 * Reads a 2xx response body as one Java-serialized object and accepts only the classes the Classes
 * filter allows. Any other status goes to processError and then fails with a RuntimeException such
 * as "invalid http response 503:Service Unavailable".
 */
package com.valraria.client.tools.http;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import net.model3.io.IOHelper;
import net.model3.lang.ExceptionPropagator;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;

public class ObjectInputStreamResponseHandler<T> extends
		SimpleResponseHandler<T> {
	/** The classes an answer may carry: the project's, the JDK's, the model3 and bean-property ones. */
	public static final ObjectInputFilter Classes = ObjectInputFilter.Config.createFilter(
			"com.valraria.**;java.**;javax.**;net.model3.**;net.java.dev.properties.**;!*");

	@Override
	public T handleResponse(HttpResponse resp) throws ClientProtocolException,
			IOException {
		StatusLine status = resp.getStatusLine();
		int statusCode = status.getStatusCode();
		try {
			// The range is checked here directly, so an overridden isSuccess does not change which
			// responses reach processSuccess.
			if (statusCode >= 200 && statusCode <= 299) {
				return processSuccess(resp);
			} else {
				processError(resp);
				throw new RuntimeException("invalid http response "
						+ statusCode + ":" + status.getReasonPhrase());
			}
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	@Override
	public T processSuccess(HttpResponse response) throws Exception {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(response.getEntity().getContent());
			// The filter is set before the first readObject, as ObjectInputStream requires, and
			// the stream is closed even when reading fails.
			in.setObjectInputFilter(Classes);
			return processSuccess(in);
		} finally {
			IOHelper.close(in);
		}
	}

	/**
	 * Override point; the cast is unchecked, so a body of another type fails only where the caller
	 * uses the result.
	 */
	@SuppressWarnings("unchecked")
	public T processSuccess(ObjectInputStream in) throws Exception {
		return (T) in.readObject();
	}
}
