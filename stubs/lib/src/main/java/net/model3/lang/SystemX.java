// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

public class SystemX {
	static final Logger logger = LoggerHelper.getLogger();

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/** Logs, at debug, the heap in use, free, total and maximum. */
	public static void logMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		long mb = 1024 * 1024;
		logger.debug("memory used={}MB free={}MB total={}MB max={}MB", (runtime.totalMemory() - runtime.freeMemory()) / mb,
				runtime.freeMemory() / mb, runtime.totalMemory() / mb, runtime.maxMemory() / mb);
	}

	public static String identityHexHashCode(Object o) {
		return Integer.toHexString(System.identityHashCode(o));
	}
}
