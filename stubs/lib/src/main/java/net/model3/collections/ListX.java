// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** New mutable lists. */
public class ListX {

	public static <T> List<T> create() {
		return new ArrayList<T>();
	}

	@SafeVarargs
	public static <T> List<T> create(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	/** A copy of the items. */
	public static <T> List<T> create(Iterable<? extends T> items) {
		List<T> list = new ArrayList<T>();
		for (T item : items)
			list.add(item);
		return list;
	}
}
