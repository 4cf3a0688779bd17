package com.valraria.util;

import com.valraria.client.tools.Initializer;

import net.model3.guice.DependencyInjector;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * Base of small command-line tools. A subclass's main calls startFromMain(), which builds that
 * subclass through Guice (so its @Inject fields are filled) and runs it.
 */
public abstract class ToolRunner {

	protected Logger logger = LoggerHelper.getLogger(getClass());

	protected abstract void run() throws Exception;

	/** Builds and runs the ToolRunner subclass whose main calls this; a failure is logged. */
	public static void startFromMain() {
		Class<?> toolClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		// console logging, so the tool's output and a failure show
		new Initializer();
		try {
			((ToolRunner) DependencyInjector.getInstance(toolClass)).run();
		} catch (Exception e) {
			LoggerHelper.getLogger(toolClass).error("{} failed", toolClass.getSimpleName(), e);
		}
	}
}
