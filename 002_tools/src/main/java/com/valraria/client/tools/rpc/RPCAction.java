/*
 * Base for named, serializable remote actions: execute checks the name, runs the subclass's
 * executeImpl, and logs the start, the success or a rethrown runtime exception.
 */
package com.valraria.client.tools.rpc;

import java.io.Serializable;

import net.model3.lang.SystemX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;

abstract public class RPCAction implements Serializable {

	private static final long serialVersionUID = 1421329499384867239L;

	private static final Log logger = LogHelper.getLog();
	
	protected String _name;
	
	/**
	 * Transient, so a deserialized copy skips this initializer and reads false until it is set
	 * again.
	 */
	private transient boolean _gzippedPayload = true;
	
	protected RPCAction() {
		
	}
	public RPCAction(String name) {
		_name=name;
	}

	public <T> T execute() {
		if (_name==null)
			throw new IllegalStateException("name must be set");
		logger.debug("executing {}", _name);
		try {
			Object result = executeImpl();
			logger.debug("execution of {} completed successfully", _name);
			// Unchecked cast to the caller's T; a wrong type only fails as a ClassCastException
			// where the caller uses the value.
			return (T)result;
		}
		catch (RuntimeException ex) {
			logger.warn("execution of {} completed with an exception", _name, ex);
			throw ex;
		}
	}

	abstract protected Object executeImpl();

	public String getName() {
		return _name;
	}
	
	public String getShortName() {
		// Cuts at the first parenthesis: "load(42)" gives "load", and a name without one is
		// returned whole.
		int x = _name.indexOf("(");
		if (x>=0) {
			return _name.substring(0, x);
		}
		else {
			return _name;
		}
	}

	@Override
	public String toString() {
		return getName()+"@"+SystemX.identityHexHashCode(this);
	}

	public void setGzippedPayload(boolean gzippedPayload) {
		_gzippedPayload = gzippedPayload;
	}

	public boolean isGzippedPayload() {
		return _gzippedPayload;
	}

	public String getPathSuffix() {
		return "";
	}
}
