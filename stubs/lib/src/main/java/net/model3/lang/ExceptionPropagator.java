// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

public class ExceptionPropagator {

	/** Throws the throwable as it is when unchecked, else wrapped in a RuntimeException; use as "throw throwUnchecked(e)". */
	public static RuntimeException throwUnchecked(Throwable t) {
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		throw new RuntimeException(t);
	}
}
