// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

import org.apache.log4j.Level;

/**
 * A logger over log4j 1.2. Messages with arguments are formats whose "{}" marks take the arguments
 * in order; a Throwable after the arguments is logged with its stack trace.
 */
public class Logger {
	static final String FQCN = Logger.class.getName();

	final org.apache.log4j.Logger _log4j;

	Logger(org.apache.log4j.Logger log4j) {
		_log4j = log4j;
	}

	public void trace(Object message) {
		log(Level.TRACE, message);
	}

	public void trace(String format, Object... args) {
		log(Level.TRACE, format, args);
	}

	public void debug(Object message) {
		log(Level.DEBUG, message);
	}

	public void debug(String format, Object... args) {
		log(Level.DEBUG, format, args);
	}

	public void info(Object message) {
		log(Level.INFO, message);
	}

	public void info(String format, Object... args) {
		log(Level.INFO, format, args);
	}

	public void warn(Object message) {
		log(Level.WARN, message);
	}

	public void warn(String format, Object... args) {
		log(Level.WARN, format, args);
	}

	public void error(Object message) {
		log(Level.ERROR, message);
	}

	public void error(String format, Object... args) {
		log(Level.ERROR, format, args);
	}

	public void fatal(Object message) {
		log(Level.FATAL, message);
	}

	void log(Level level, Object message) {
		if (message instanceof Throwable)
			_log4j.log(FQCN, level, message.toString(), (Throwable) message);
		else
			_log4j.log(FQCN, level, message, null);
	}

	void log(Level level, String format, Object[] args) {
		if (!_log4j.isEnabledFor(level))
			return;
		int count = args.length;
		Throwable thrown = null;
		if (count > 0 && args[count - 1] instanceof Throwable)
			thrown = (Throwable) args[--count];
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (int i = 0; i < count; i++) {
			int at = format.indexOf("{}", from);
			if (at < 0)
				break;
			sb.append(format, from, at).append(args[i]);
			from = at + 2;
		}
		sb.append(format.substring(from));
		_log4j.log(FQCN, level, sb.toString(), thrown);
	}
}
