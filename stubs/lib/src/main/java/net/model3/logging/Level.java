// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

/** Log levels, as log4j levels. */
public enum Level {
	INFO(org.apache.log4j.Level.INFO), WARN(org.apache.log4j.Level.WARN), OFF(org.apache.log4j.Level.OFF);

	final org.apache.log4j.Level _log4jLevel;

	Level(org.apache.log4j.Level log4jLevel) {
		_log4jLevel = log4jLevel;
	}
}
