// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.guice;

/** A value that can be read and replaced. */
public interface Value<T> {
	T get();

	void set(T value);
}
