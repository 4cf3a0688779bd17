/*
 * Contract for a client that runs an RPCAction and returns its typed result.
 */
package com.valraria.client.tools.rpc;

public interface RPCClientInterface {

	public abstract <T> T execute(RPCAction action) throws RPCException;
}
