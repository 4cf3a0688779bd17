// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties;

/** A read-write property field of a bean. */
public interface Property<T> extends RProperty<T> {

	void set(T value);
}
