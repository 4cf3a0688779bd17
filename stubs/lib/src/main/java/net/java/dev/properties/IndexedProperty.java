// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/**
 * A list property field, used both through get() and as a collection:
 * {@code public final IndexedProperty<PatientFile> patientFiles = new IndexedProperty<PatientFile>(this);}
 */
public class IndexedProperty<T> implements RProperty<List<T>>, Iterable<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final Object _bean;
	private final List<T> _values = new CopyOnWriteArrayList<T>();

	public IndexedProperty(Object bean) {
		_bean = bean;
	}

	/** The live list of values. */
	public List<T> get() {
		return _values;
	}

	public void set(Collection<? extends T> values) {
		_values.clear();
		_values.addAll(values);
	}

	public void add(T value) {
		_values.add(value);
	}

	public boolean remove(Object value) {
		return _values.remove(value);
	}

	public int size() {
		return _values.size();
	}

	public Iterator<T> iterator() {
		return _values.iterator();
	}

	public IPropertyContext getContext() {
		return BeanContainer.get().contextOf(_bean, this);
	}
}
