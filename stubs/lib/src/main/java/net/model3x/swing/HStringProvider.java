// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

import net.model3.bean.converters.ConverterAdapter;

/** Gives the human-readable string of a value. */
public interface HStringProvider<T> {

	/** A Converter over a provider; the project passes none (null) and overrides valueToString. */
	class HStringAdapter<T> extends ConverterAdapter<T> {

		public HStringAdapter(HStringProvider<T> provider) {
		}
	}
}
