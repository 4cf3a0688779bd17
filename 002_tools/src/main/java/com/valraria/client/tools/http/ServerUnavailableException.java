/*
 * Unchecked exception signalling that the server cannot be reached; its constructors pass straight
 * to RuntimeException's, so callers need no throws clause.
 */
package com.valraria.client.tools.http;

public class ServerUnavailableException extends RuntimeException {
	private static final long serialVersionUID = 2952212324061832069L;

	public ServerUnavailableException() {
		super();
	}

	public ServerUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerUnavailableException(String message) {
		super(message);
	}

	public ServerUnavailableException(Throwable cause) {
		super(cause);
	}
}
