/*
 * Constructing it sets up console logging through SimpleLoggingConfigurator and then applies
 * default levels to a fixed set of library and app logger names.
 */
package com.valraria.client.tools;

import net.model3.logging.Level;
import net.model3.logging.LogHelper;
import net.model3.logging.SimpleLoggingConfigurator;

public class Initializer {
	public Initializer() {
		new SimpleLoggingConfigurator().addConsoleAppender();
		initDefaultLoggingLevels();
	}

	/**
	 * OFF silences the JDBC audit and timing logs entirely, WARN limits the commons HttpClient and
	 * JDBC result-set logs to warnings and worse, and INFO keeps the rest from emitting debug
	 * output.
	 */
	void initDefaultLoggingLevels() {
		LogHelper.getLog("httpclient.wire").setLevel(Level.INFO);
		LogHelper.getLog("org.apache.commons.httpclient").setLevel(Level.WARN);
		LogHelper.getLog("org.apache.http").setLevel(Level.INFO);
		LogHelper.getLog("org.hibernate").setLevel(Level.INFO);
		LogHelper.getLog("net.model3.hibernate3").setLevel(Level.INFO);
		LogHelper.getLog("org.springframework").setLevel(Level.INFO);
		LogHelper.getLog("log4jdbc.debug").setLevel(Level.INFO);
		LogHelper.getLog("jdbc.resultset").setLevel(Level.WARN);
		LogHelper.getLog("jdbc.audit").setLevel(Level.OFF);
		LogHelper.getLog("jdbc.sqltiming").setLevel(Level.OFF);
		LogHelper.getLog("jdbc.sqlonly").setLevel(Level.INFO);
		LogHelper.getLog("net.sf.ehcache").setLevel(Level.INFO);
		LogHelper.getLog("app").setLevel(Level.INFO);
	}
}
