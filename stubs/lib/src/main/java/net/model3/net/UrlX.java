// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.net;

import java.io.Serializable;
import java.net.URI;

/** A URL. */
public class UrlX implements Serializable {
	private static final long serialVersionUID = 1L;

	final String _url;

	public UrlX(String url) {
		_url = url;
	}

	/** The scheme, host and port, without a path: http://host:8082. */
	public UrlX getRootUrl() {
		URI uri = URI.create(_url);
		return new UrlX(uri.getScheme() + "://" + uri.getRawAuthority());
	}

	/** This URL with the path added after it, joined by one slash. */
	public UrlX subPath(String path) {
		String base = _url.endsWith("/") ? _url.substring(0, _url.length() - 1) : _url;
		return new UrlX(base + (path.startsWith("/") ? path : "/" + path));
	}

	public String asString() {
		return _url;
	}

	@Override
	public String toString() {
		return _url;
	}
}
