// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties.container;

/** Metadata of one property of a bean class; one instance serves every bean of that class. */
public interface IPropertyContext {

	String getName();

	String getDisplayName();

	/** The value type (for a list property, its element type). */
	Class<?> getType();

	/** The property object of this name on the given bean. */
	Object getProperty(Object bean);
}
