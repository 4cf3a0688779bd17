// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.collections;

import java.util.HashMap;
import java.util.Map;

/** New mutable maps. */
public class MapX {

	public static <K, V> Map<K, V> create() {
		return new HashMap<K, V>();
	}
}
