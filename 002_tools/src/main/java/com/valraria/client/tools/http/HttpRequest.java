/*
 * Mutable description of one HTTP call, filled through setters and add methods and turned into an
 * Apache request by toHttpRequestBase; the getters return the live Parms, so callers can keep
 * adding to them.
 */
package com.valraria.client.tools.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import net.model3.lang.ExceptionPropagator;
import net.model3.lang.Pair;
import net.model3.net.UrlX;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class HttpRequest {
	UrlX _url;
	Parms _urlParms = new Parms();
	Parms _cookies = new Parms();
	Parms _postParms = new Parms();
	Parms _headers = new Parms();
	/**
	 * Defaults to POST, so post parms work without setting a method.
	 */
	HttpMethod _method = HttpMethods.POST;

	public void setUrl(UrlX url) {
		this._url = url;
	}

	public void setUrl(String url) {
		this._url = new UrlX(url);
	}

	public HttpMethod getMethod() {
		return _method;
	}

	public void setMethod(HttpMethod method) {
		this._method = method;
	}

	public void addUrlParm(String key, String value) {
		_urlParms.add(key, value);
	}

	public void addPostParm(String key, String value) {
		_postParms.add(key, value);
	}

	public void addHeader(String key, String value) {
		_headers.add(key, value);
	}

	public void addCookie(String key, String value) {
		_cookies.add(key, value);
	}

	/**
	 * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c"; checked exceptions are rethrown
	 * unchecked.
	 */
	public String encodeUrlParm(String parm) {
		try {
			return URLEncoder.encode(parm, "UTF-8");
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}

	public Parms getCookies() {
		return _cookies;
	}

	public Parms getUrlParms() {
		return _urlParms;
	}

	public Parms getPostParms() {
		return _postParms;
	}

	public Parms getHeaders() {
		return _headers;
	}

	public UrlX getUrl() {
		return _url;
	}

	public HttpRequestBase toHttpRequestBase() throws URISyntaxException {
		HttpRequestBase httpMethod = getMethod().newHttpUriRequest();
		// All cookies go into one header joined raw, such as a=1;b=2, with no encoding.
		if (getCookies().size() > 0) {
			httpMethod
					.setHeader("Cookie", getCookies().join("=", ";"));
		}
		// setHeader replaces any earlier value, so a repeated name keeps only its last value, and
		// an explicit Cookie header overrides the joined cookies.
		for (Pair<String, String> header : getHeaders()) {
			httpMethod.setHeader(header.getLeft(), header.getRight());
		}
		// A body needs an entity-enclosing request, so with post parms the method must be POST or
		// PUT or the cast fails.
		if (getPostParms().size() > 0) {
			((HttpEntityEnclosingRequestBase) httpMethod).setEntity(new StringEntity(getPostParms().asQueryString(),
					ContentType.create("application/x-www-form-urlencoded", Consts.UTF_8)));
		}
		String urlWithParms;
		if (getUrlParms().size() > 0) {
			urlWithParms = getUrl().toString() + "?"
					+ getUrlParms().asQueryString();
		} else {
			urlWithParms = getUrl().toString();
		}
		httpMethod.setURI(new URI(urlWithParms));
		return httpMethod;
	}
}
