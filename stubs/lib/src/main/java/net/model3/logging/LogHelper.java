// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

public class LogHelper {

	/** The log of the class that calls this method. */
	public static Log getLog() {
		return getLog(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	public static Log getLog(Class<?> cls) {
		return new Log(org.apache.log4j.Logger.getLogger(cls));
	}

	public static Log getLog(String name) {
		return new Log(org.apache.log4j.Logger.getLogger(name));
	}
}
