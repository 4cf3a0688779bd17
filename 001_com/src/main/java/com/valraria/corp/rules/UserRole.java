package com.valraria.corp.rules;

import java.util.Objects;

import com.valraria.corp.BaseBusinessBean;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/** A role of a user; the role of a stage's rule decides who may receive files at that stage. Equal by id. */
public class UserRole extends BaseBusinessBean<UserRole> {

	private static final long serialVersionUID = 1L;

	/** The ids of the roles the client checks itself. */
	public static final String CODER = "CODER", MANAGER = "MANAGER", DATA_ENTRY = "DATAENTRY";

	public final Property<String> id = new ObservableProperty<String>(this);

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UserRole && Objects.equals(id.get(), ((UserRole) obj).id.get());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id.get());
	}

	@Override
	public String toString() {
		return id.get();
	}
}
