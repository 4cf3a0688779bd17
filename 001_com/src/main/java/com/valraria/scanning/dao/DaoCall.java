package com.valraria.scanning.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.valraria.client.tools.rpc.RPCAction;

import net.model3.lang.ExceptionPropagator;

/**
 * One DAO call sent to the server: the method name of ClientScanningDao and its arguments. On the
 * server it runs the same method on ClientScanningDao.Impl.get(), which the server binds to its store.
 */
public class DaoCall extends RPCAction {

	private static final long serialVersionUID = 1L;

	String _method;
	Object[] _args;

	public DaoCall(String method, Object... args) {
		super("ClientScanningDao." + method + "()");
		_method = method;
		_args = args;
	}

	@Override
	protected Object executeImpl() {
		try {
			// the method names of ClientScanningDao are unique, so the name finds the method
			for (Method m : ClientScanningDao.class.getMethods()) {
				if (m.getName().equals(_method)) {
					return m.invoke(ClientScanningDao.Impl.get(), _args);
				}
			}
			throw new IllegalArgumentException("no DAO method " + _method);
		}
		catch (InvocationTargetException e) {
			throw ExceptionPropagator.throwUnchecked(e.getCause());
		}
		catch (IllegalAccessException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}
}
