// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;

/** Sets up log4j output in code. */
public class SimpleLoggingConfigurator {

	/** Sends the log to standard output with the default layout. */
	public void addConsoleAppender() {
		org.apache.log4j.Logger.getRootLogger().addAppender(new ConsoleAppender(getDefaultLayout()));
	}

	/** Sends the log to standard output with each line ending in "(File.java:line)", which IDE consoles link to the source. */
	public void addEclipseConsoleAppender() {
		org.apache.log4j.Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %m (%F:%L)%n")));
	}

	public Layout getDefaultLayout() {
		return new PatternLayout("%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c - %m%n");
	}
}
