// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.bean.converters;

/** Turns a value into its display text. */
public interface Converter<T> {
	String valueToString(T value);
}
