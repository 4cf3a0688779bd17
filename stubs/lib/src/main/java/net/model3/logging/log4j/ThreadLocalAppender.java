// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging.log4j;

import java.util.concurrent.Callable;

import net.model3.lang.ExceptionPropagator;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sits on the log4j root logger and hands each event to the appender that the logging thread set
 * with withAppender, if any.
 */
public class ThreadLocalAppender extends AppenderSkeleton {
	static ThreadLocalAppender _instance;

	final ThreadLocal<Appender> _appender = new ThreadLocal<Appender>();

	public static synchronized ThreadLocalAppender get() {
		if (_instance == null) {
			_instance = new ThreadLocalAppender();
			Logger.getRootLogger().addAppender(_instance);
		}
		return _instance;
	}

	/** Runs the callable on this thread while this thread's events also go to the appender. */
	public <T> T withAppender(Appender appender, Callable<T> callable) {
		Appender previous = _appender.get();
		_appender.set(appender);
		try {
			return callable.call();
		} catch (Exception e) {
			throw ExceptionPropagator.throwUnchecked(e);
		} finally {
			_appender.set(previous);
		}
	}

	@Override
	protected void append(LoggingEvent event) {
		Appender appender = _appender.get();
		if (appender != null)
			appender.doAppend(event);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
