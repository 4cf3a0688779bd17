// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

public class LoggerHelper {

	/** The logger of the class that calls this method. */
	public static Logger getLogger() {
		return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(org.apache.log4j.Logger.getLogger(cls));
	}
}
