package com.valraria.corp;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * The kind of document a scanned page is; its name is what the user sees.
 */
public class DocumentType extends BaseBusinessBean<DocumentType> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> name = new ObservableProperty<String>(this);

	@Override
	public String toString() {
		return name.get();
	}
}
