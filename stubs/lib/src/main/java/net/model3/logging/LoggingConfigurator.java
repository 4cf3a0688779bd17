// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Obtained from Guice by programs that log: building it sends the log to the console. */
@Singleton
public class LoggingConfigurator {

	@Inject
	LoggingConfigurator() {
		new SimpleLoggingConfigurator().addConsoleAppender();
	}
}
