/*
 * Ordered list of name/value pairs, with duplicates allowed, that renders as a raw joined string,
 * a UTF-8 form-encoded query string, or HttpParams.
 */
package com.valraria.client.tools.http;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import net.model3.collections.ListX;
import net.model3.lang.ExceptionPropagator;
import net.model3.lang.Pair;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Parms implements Iterable<Pair<String, String>> {
	List<Pair<String, String>> _parms = ListX.create();

	public void add(String name, String value) {
		_parms.add(new Pair<String, String>(name, value));
	}

	public int size() {
		return _parms.size();
	}

	/**
	 * Nothing is encoded: (a,1),(b,2) with "=" and ";" gives a=1;b=2, and a null value prints as
	 * null.
	 */
	public String join(String keyValueSeparator, String pairSeparator) {
		StringBuilder result = new StringBuilder();
		for (Pair<String, String> parm : _parms) {
			if (result.length() > 0) {
				result.append(pairSeparator);
			}
			result.append(parm.getLeft());
			result.append(keyValueSeparator);
			result.append(parm.getRight());
		}
		return result.toString();
	}

	@Override
	public Iterator<Pair<String, String>> iterator() {
		return _parms.iterator();
	}

	/**
	 * setParameter overwrites, so a duplicated name keeps only its last value.
	 */
	public HttpParams asHttpParams() {
		BasicHttpParams httpParams = new BasicHttpParams();
		for (Pair<String, String> parm : _parms) {
			httpParams.setParameter(parm.getLeft(), parm.getRight());
		}
		return httpParams;
	}

	/**
	 * A null name or value makes the encoding fail.
	 */
	protected String encodeUrlParm(String parm) {
		try {
			return URLEncoder.encode(parm, "UTF-8");
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}

	}

	/**
	 * (q,"a b"),(x,"&") gives q=a+b&x=%26; with no pairs the result is an empty string.
	 */
	public String asQueryString() {
		StringBuilder result = new StringBuilder();
		for (Pair<String, String> parm : _parms) {
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(encodeUrlParm(parm.getLeft()));
			result.append("=");
			result.append(encodeUrlParm(parm.getRight()));
		}
		return result.toString();
	}
}
