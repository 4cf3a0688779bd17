package com.valraria.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The unsaved inserts, updates and deletes of a list of beans, each in the order first recorded.
 * An update of a pending insert stays an insert; a delete of a pending insert just drops it, and a
 * delete of a pending update replaces the update.
 */
public class ChangeSet<T> {

	public interface ChangeListener<T> {
		void insert(T bean);

		void update(T bean);

		void delete(T bean);
	}

	private final Set<T> _inserts = new LinkedHashSet<T>();
	private final Set<T> _updates = new LinkedHashSet<T>();
	private final Set<T> _deletes = new LinkedHashSet<T>();
	private ChangeListener<T> _listener;

	public static <T> ChangeSet<T> create() {
		return new ChangeSet<T>();
	}

	public void setChangeListener(ChangeListener<T> listener) {
		_listener = listener;
	}

	public void insert(T bean) {
		_inserts.add(bean);
		if (_listener != null) {
			_listener.insert(bean);
		}
	}

	public void update(T bean) {
		if (!_inserts.contains(bean)) {
			_updates.add(bean);
		}
		if (_listener != null) {
			_listener.update(bean);
		}
	}

	public void delete(T bean) {
		if (!_inserts.remove(bean)) {
			_updates.remove(bean);
			_deletes.add(bean);
		}
		if (_listener != null) {
			_listener.delete(bean);
		}
	}

	public Set<T> getInserts() {
		return _inserts;
	}

	public Set<T> getUpdates() {
		return _updates;
	}

	public Set<T> getDeletes() {
		return _deletes;
	}

	/** The number of pending changes; 0 means nothing to save. */
	public int size() {
		return _inserts.size() + _updates.size() + _deletes.size();
	}

	public boolean hasNewRecords() {
		return !_inserts.isEmpty();
	}
}
