/*
 * Singleton default ServerUrlProvider; set stores only x.getRootUrl(), so a null URL throws
 * NullPointerException.
 */
package com.valraria.client.tools;

import com.google.inject.Singleton;

import net.model3.guice.MutableValue;
import net.model3.net.UrlX;

@Singleton
public class ServerUrlProviderImpl extends MutableValue<UrlX> implements
		ServerUrlProvider {
	private static final long serialVersionUID = 6720616694408073386L;

	@Override
	public void set(UrlX x) {
		super.set(x.getRootUrl());
	}
}
