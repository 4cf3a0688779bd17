package com.valraria.scanning.rpc;

import com.google.inject.Singleton;

import net.model3.guice.MutableValue;
import net.model3.net.UrlX;

/**
 * URL of the upstream image server that images are uploaded to and downloaded from.
 */
@Singleton
public class UpStreamServerUrlProvider extends MutableValue<UrlX> {
	private static final long serialVersionUID = 3127480451632117504L;
}
