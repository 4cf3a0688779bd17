// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableX {

	/** Same as ExceptionPropagator.throwUnchecked. */
	public static RuntimeException throwUnchecked(Throwable t) {
		return ExceptionPropagator.throwUnchecked(t);
	}

	/** The stack trace as printStackTrace writes it. */
	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
