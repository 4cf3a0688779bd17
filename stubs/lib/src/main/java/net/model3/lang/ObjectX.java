// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.util.Objects;

public class ObjectX {

	/** Equality that allows nulls. */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
