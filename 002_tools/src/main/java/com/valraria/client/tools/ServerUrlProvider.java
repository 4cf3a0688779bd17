/*
 * Injectable holder for the server URL, bound by default to ServerUrlProviderImpl.
 */
package com.valraria.client.tools;

import com.google.inject.ImplementedBy;

import net.model3.guice.Value;
import net.model3.net.UrlX;

@ImplementedBy(ServerUrlProviderImpl.class)
public interface ServerUrlProvider extends Value<UrlX> {
}
