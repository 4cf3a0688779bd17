// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.guice;

import java.io.Serializable;

/** Holds a value, null until set; safe to read from any thread. */
public class MutableValue<T> implements Value<T>, Serializable {
	private static final long serialVersionUID = 1L;

	volatile T _value;

	@Override
	public T get() {
		return _value;
	}

	@Override
	public void set(T value) {
		_value = value;
	}
}
