// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

import net.model3.bean.converters.ConverterAdapter;

/** Gives the human-readable string of a value. */
public interface HStringProvider<T> {

	String toHString(T value);

	/** A Converter that asks the provider; without one (null) it shows the value itself, unless a subclass overrides valueToString. */
	class HStringAdapter<T> extends ConverterAdapter<T> {

		private final HStringProvider<T> _provider;

		public HStringAdapter(HStringProvider<T> provider) {
			_provider = provider;
		}

		@Override
		public String valueToString(T value) {
			return _provider == null ? super.valueToString(value) : _provider.toHString(value);
		}
	}
}
