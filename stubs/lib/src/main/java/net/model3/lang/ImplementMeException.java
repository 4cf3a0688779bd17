// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

/** Thrown where a method has no implementation. */
public class ImplementMeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ImplementMeException() {
		super("not implemented");
	}
}
