/*
 * The five HTTP verbs as constants; getMethod returns the constant name, such as "GET", and each
 * constant overrides newHttpUriRequest to return a new request of its type with no URI yet. Only
 * POST and PUT produce entity-enclosing requests, which HttpRequest needs for post parms. The
 * enum-level newHttpUriRequest throws ImplementMeException.
 */
package com.valraria.client.tools.http;

import net.model3.lang.ImplementMeException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public enum HttpMethods implements HttpMethod {
	DELETE {
		@Override
		public HttpRequestBase newHttpUriRequest() {
			return new HttpDelete();
		}
	},
	GET {
		@Override
		public HttpRequestBase newHttpUriRequest() {
			return new HttpGet();
		}
	},
	HEAD {
		@Override
		public HttpRequestBase newHttpUriRequest() {
			return new HttpHead();
		}
	},
	POST {
		@Override
		public HttpRequestBase newHttpUriRequest() {
			return new HttpPost();
		}
	},
	PUT {
		@Override
		public HttpRequestBase newHttpUriRequest() {
			return new HttpPut();
		}
	};

	@Override
	public String getMethod() {
		return name();
	}

	@Override
	public HttpRequestBase newHttpUriRequest() {
		throw new ImplementMeException();
	}
}
