package com.valraria.corp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/** A division of a company, with all its doctors and locations. Equal by company id and id. */
public class Division extends BaseBusinessBean<Division> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> name = new ObservableProperty<String>(this);
	public final Property<Company> company = new ObservableProperty<Company>(this);
	/** Every doctor of the division, inactive ones too. */
	public final IndexedProperty<Doctor> doctors = new IndexedProperty<Doctor>(this);
	/** Every location of the division, inactive ones too. */
	public final IndexedProperty<Location> locations = new IndexedProperty<Location>(this);

	public String getId() {
		return id.get();
	}

	public List<Doctor> getActiveDoctors() {
		List<Doctor> active = new ArrayList<Doctor>();
		for (Doctor doctor : doctors) {
			if (doctor.isActive()) {
				active.add(doctor);
			}
		}
		return active;
	}

	public List<Location> getActiveLocations() {
		List<Location> active = new ArrayList<Location>();
		for (Location location : locations) {
			if (location.isActive()) {
				active.add(location);
			}
		}
		return active;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Division && Objects.equals(getId(), ((Division) obj).getId())
				&& Objects.equals(company.get(), ((Division) obj).company.get());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), company.get());
	}

	@Override
	public String toString() {
		return getId() + " - " + name.get();
	}
}
