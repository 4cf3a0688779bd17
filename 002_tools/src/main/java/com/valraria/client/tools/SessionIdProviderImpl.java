/*
 * Singleton default SessionIdProvider whose storage and access all come from MutableValue.
 */
package com.valraria.client.tools;

import com.google.inject.Singleton;

import net.model3.guice.MutableValue;

@Singleton
public class SessionIdProviderImpl extends MutableValue<String> implements
		SessionIdProvider {
	private static final long serialVersionUID = -786788569380396743L;
}
