// Stand-in for the application server: reads the seed data file into the in-memory store.
package com.valraria.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.Property;
import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;
import net.model3.lang.Pair;

/**
 * One record a line: {@code Type|name=value|name=value...}; blank lines and lines starting with #
 * are skipped. Type is a bean class (simple name, found in the domain packages), Setting (store
 * settings) or PracticeGroup (company, doctor and location ids). A value "@label" is the bean of an
 * earlier record whose "@" key is that label; a list takes comma-separated values, and a plain list
 * field that holds no beans takes "code:text" pairs.
 * Other keys starting with "@" (like @password) are kept by the store beside the bean.
 */
public class SeedReader {

	static final String[] Packages = { "com.valraria.corp.", "com.valraria.corp.rules.", "com.valraria.corp.dto.",
			"com.valraria.core.virtualmanager." };

	final StoreScanningDao _store;
	final Map<String, Object> _labels = new HashMap<String, Object>();

	public SeedReader(StoreScanningDao store) {
		_store = store;
	}

	public void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int lineNumber = 0;
		for (String line; (line = reader.readLine()) != null;) {
			lineNumber++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				record(line.split("\\|"));
			}
			catch (Exception e) {
				throw new IllegalArgumentException("seed line " + lineNumber + ": " + e.getMessage(), e);
			}
		}
	}

	void record(String[] fields) throws Exception {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i < fields.length; i++) {
			String[] kv = fields[i].split("=", 2);
			values.put(kv[0].trim(), kv.length == 2 ? kv[1].trim() : "");
		}
		if (fields[0].equals("Setting")) {
			_store.settings.putAll(values);
			return;
		}
		if (fields[0].equals("PracticeGroup")) {
			_store.practiceGroups.add(values);
			return;
		}
		Class<?> cls = findClass(fields[0]);
		Object bean = cls.getDeclaredConstructor().newInstance();
		Map<String, Object> meta = new HashMap<String, Object>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getKey().startsWith("@")) {
				meta.put(e.getKey().substring(1), e.getValue().startsWith("@") ? resolve(e.getValue()) : e.getValue());
			}
			else {
				set(bean, e.getKey(), e.getValue());
			}
		}
		if (meta.containsKey("")) {
			_labels.put((String) meta.remove(""), bean);
		}
		_store.seed(bean, meta);
	}

	Class<?> findClass(String name) {
		for (String p : Packages) {
			try {
				return Class.forName(p + name);
			}
			catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new IllegalArgumentException("no bean class " + name);
	}

	/** Sets the property (or public field) of that name from the text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void set(Object bean, String name, String text) {
		for (IPropertyContext ctx : BeanContainer.get().getContext(bean.getClass()).getProperties()) {
			if (ctx.getName().equals(name)) {
				Object property = ctx.getProperty(bean);
				if (property instanceof IndexedProperty) {
					((IndexedProperty) property).set(convertList(ctx.getType(), text));
				}
				else {
					((Property) property).set(List.class.equals(ctx.getType()) ? convertList(Pair.class, text) : convert(ctx.getType(), text));
				}
				return;
			}
		}
		throw new IllegalArgumentException(bean.getClass().getSimpleName() + " has no property " + name);
	}

	List<Object> convertList(Class<?> elementType, String text) {
		List<Object> list = new ArrayList<Object>();
		for (String item : text.split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(convert(elementType, item.trim()));
			}
		}
		return list;
	}

	Object convert(Class<?> type, String text) {
		if (text.startsWith("@")) {
			return resolve(text);
		}
		if (type == String.class) {
			return text;
		}
		if (text.isEmpty()) {
			return null;
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text);
		}
		if (java.util.Date.class.isAssignableFrom(type)) {
			return java.sql.Date.valueOf(text);
		}
		if (type == Pair.class) {
			String[] lr = text.split(":", 2);
			return new Pair<String, String>(lr[0], lr.length == 2 ? lr[1] : "");
		}
		throw new IllegalArgumentException("cannot read a " + type.getSimpleName() + " from " + text);
	}

	Object resolve(String reference) {
		Object bean = _labels.get(reference.substring(1));
		if (bean == null) {
			throw new IllegalArgumentException("no earlier record labelled " + reference);
		}
		return bean;
	}
}
