// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties;

import net.java.dev.properties.container.IPropertyContext;

/** A read-only property field of a bean. */
public interface RProperty<T> {

	T get();

	/** The metadata of this property (name, display name, value type), shared by every bean of the class. */
	IPropertyContext getContext();
}
