// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties;

import java.io.Serializable;

import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/**
 * A single-value property field, declared on a bean as
 * {@code public final Property<String> name = new ObservableProperty<String>(this);}
 */
public class ObservableProperty<T> implements Property<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final Object _bean;
	private T _value;

	public ObservableProperty(Object bean) {
		_bean = bean;
	}

	public ObservableProperty(Object bean, T initialValue) {
		_bean = bean;
		_value = initialValue;
	}

	public T get() {
		return _value;
	}

	public void set(T value) {
		_value = value;
	}

	public IPropertyContext getContext() {
		return BeanContainer.get().contextOf(_bean, this);
	}

	@Override
	public String toString() {
		return String.valueOf(_value);
	}
}
