package com.valraria.corp;

import java.io.Serializable;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/** One business entity a user is attached to (an entity id and its value). */
public class BusinessEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public final Property<String> entityId = new ObservableProperty<String>(this);
	public final Property<String> value = new ObservableProperty<String>(this);
}
