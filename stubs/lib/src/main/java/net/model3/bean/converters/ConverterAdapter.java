// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.bean.converters;

/** A Converter that shows a value's toString(); subclasses override valueToString. */
public class ConverterAdapter<T> implements Converter<T> {

	@Override
	public String valueToString(T value) {
		return String.valueOf(value);
	}
}
