/*
 * Describes a service location of a division, identified by its id and division. fetchByPk scans
 * every stored location and checks its division and company through a CDLEntity built for each
 * candidate. getVisualId supplies the id-and-name text that toString also returns.
 */
package com.valraria.corp;

import java.util.Objects;

import com.valraria.corp.cdl.CDLEntity;
import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;
import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/** A location of service of a division. Equal by company, division and id. */
public class Location extends BaseBusinessBean<Location> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> name = new ObservableProperty<String>(this);
	public final Property<Division> division = new ObservableProperty<Division>(this);
	/**
	 * Starts true, so a new location counts as active for Division.getActiveLocations until this
	 * is set false.
	 */
	public final Property<Boolean> active = new ObservableProperty<Boolean>(this, true);

	public static final IPropertyContext $id = BeanContainer.get().getContext(Location.class).getProperty("id");
	public static final IPropertyContext $name = BeanContainer.get().getContext(Location.class).getProperty("name");

	/** The stored location of that company, division and id; null when there is none. */
	public static Location fetchByPk(String companyId, String divisionId, String locationId) {
		// Walks every stored location and builds a CDLEntity for each one. Every stored location
		// therefore needs a division with a company, or getCDLEntity throws.
		for (Location location : ScanningDao.Impl.get().selectAll(Location.class)) {
			CDLEntity cdl = location.getCDLEntity();
			if (location.getId().equals(locationId) && cdl.getDivision().getId().equals(divisionId)
					&& cdl.getCompany().getId().equals(companyId)) {
				return location;
			}
		}
		return null;
	}

	public String getId() {
		return id.get();
	}

	/**
	 * Example: id "L1" with name "Main" gives "L1 - Main".
	 */
	public String getVisualId() {
		return getId() + " - " + name.get();
	}

	public boolean isActive() {
		// Unboxes the value, so an active value of null throws here.
		return active.get();
	}

	/** This location with its division and company. */
	public CDLEntity getCDLEntity() {
		// Builds a new CDLEntity on each call from the current division and its company, and
		// throws when the division is unset.
		return new CDLEntity(division.get().company.get(), division.get(), this);
	}

	@Override
	public boolean equals(Object obj) {
		// Two locations with the same id are equal only when their divisions are equal by id and
		// company.
		return obj instanceof Location && Objects.equals(getId(), ((Location) obj).getId())
				&& Objects.equals(division.get(), ((Location) obj).division.get());
	}

	@Override
	public int hashCode() {
		// Matches equals, hashing the id together with the division.
		return Objects.hash(getId(), division.get());
	}

	@Override
	public String toString() {
		return getVisualId();
	}
}
