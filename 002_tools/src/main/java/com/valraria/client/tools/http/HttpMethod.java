/*
 * An HTTP verb: its name plus a factory for a fresh Apache request.
 */
package com.valraria.client.tools.http;

import org.apache.http.client.methods.HttpRequestBase;

public interface HttpMethod {
	String getMethod();

	HttpRequestBase newHttpUriRequest();
}
