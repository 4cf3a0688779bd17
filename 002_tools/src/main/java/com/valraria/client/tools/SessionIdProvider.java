/*
 * Injectable holder for the session id, bound by default to SessionIdProviderImpl.
 */
package com.valraria.client.tools;

import com.google.inject.ImplementedBy;

import net.model3.guice.Value;

@ImplementedBy(SessionIdProviderImpl.class)
public interface SessionIdProvider extends Value<String> {
}
