// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionX {

	/** A new mutable list of the array's elements. */
	public static <T> List<T> toList(T[] items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
