// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

/** A Logger whose level can be set. */
public class Log extends Logger {

	Log(org.apache.log4j.Logger log4j) {
		super(log4j);
	}

	public void setLevel(Level level) {
		_log4j.setLevel(level._log4jLevel);
	}
}
