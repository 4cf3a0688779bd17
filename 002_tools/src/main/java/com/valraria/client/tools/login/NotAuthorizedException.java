/*
 * Unchecked exception thrown on a 401 or 403 answer, or when no session exists; it carries the
 * response body when one is available.
 */
package com.valraria.client.tools.login;

public class NotAuthorizedException extends RuntimeException {

	private static final long serialVersionUID = 8415315554583809320L;

	public NotAuthorizedException() {}

	public NotAuthorizedException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotAuthorizedException(String message) {
		super(message);
	}

	public NotAuthorizedException(Throwable cause) {
		super(cause);
	}
}
