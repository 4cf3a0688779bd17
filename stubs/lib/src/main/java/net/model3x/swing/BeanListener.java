// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

/** Told about one bean, e.g. the row the user picked. */
public interface BeanListener<T> {

	void beanEvent(T bean);
}
