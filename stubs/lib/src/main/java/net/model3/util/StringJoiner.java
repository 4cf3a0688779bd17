// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.util;

import net.model3.bean.converters.Converter;

/** The converted items joined with a separator, as toString(). */
public class StringJoiner<T> {
	final Iterable<T> _items;
	final String _separator;
	final Converter<T> _converter;

	public StringJoiner(Iterable<T> items, String separator, Converter<T> converter) {
		_items = items;
		_separator = separator;
		_converter = converter;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String separator = "";
		for (T item : _items) {
			sb.append(separator).append(_converter.valueToString(item));
			separator = _separator;
		}
		return sb.toString();
	}
}
