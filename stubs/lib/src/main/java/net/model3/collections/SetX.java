// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** New mutable sets. */
public class SetX {

	public static <T> Set<T> create() {
		return new HashSet<T>();
	}

	/** A copy of the items. */
	public static <T> Set<T> create(Collection<? extends T> items) {
		return new HashSet<T>(items);
	}
}
