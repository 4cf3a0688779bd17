/*
 * Unchecked wrapper pairing a message with the cause of an RPC failure.
 */
package com.valraria.client.tools.rpc;

public class RPCException extends RuntimeException {

	private static final long serialVersionUID = 4110592488024297412L;

	public RPCException(String message, Throwable cause) {
		super(message, cause);
	}

}
