/*
 * Describes a doctor of a division, identified by its own id together with its division, and
 * through the division by its company. fetchByPk finds a stored doctor by scanning every doctor
 * the DAO returns. The static contexts expose id and the two name fields as property contexts.
 */
package com.valraria.corp;

import java.util.Objects;

import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;
import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/** A doctor of a division. Equal by company, division and id. */
public class Doctor extends BaseBusinessBean<Doctor> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> lastName = new ObservableProperty<String>(this);
	public final Property<String> firstName = new ObservableProperty<String>(this);
	public final Property<Division> division = new ObservableProperty<Division>(this);
	/**
	 * Starts true, so a new doctor counts as active for Division.getActiveDoctors until this is
	 * set false.
	 */
	public final Property<Boolean> active = new ObservableProperty<Boolean>(this, true);

	public static final IPropertyContext $id = BeanContainer.get().getContext(Doctor.class).getProperty("id");
	public static final IPropertyContext $lastName = BeanContainer.get().getContext(Doctor.class).getProperty("lastName");
	public static final IPropertyContext $firstName = BeanContainer.get().getContext(Doctor.class).getProperty("firstName");

	/** The stored doctor of that company, division and id; null when there is none. */
	public static Doctor fetchByPk(String companyId, String divisionId, String doctorId) {
		// Loads and walks every stored doctor on each call, so the cost grows with the number of
		// doctors.
		for (Doctor doctor : ScanningDao.Impl.get().selectAll(Doctor.class)) {
			Division division = doctor.division.get();
			// Each stored doctor must have an id, a division and a company with an id, or this
			// dereference throws.
			if (doctor.getId().equals(doctorId) && division.getId().equals(divisionId)
					&& division.company.get().getId().equals(companyId)) {
				return doctor;
			}
		}
		return null;
	}

	public String getId() {
		return id.get();
	}

	public boolean isActive() {
		// Unboxes the value, so an active value of null throws here.
		return active.get();
	}

	@Override
	public boolean equals(Object obj) {
		// The division is compared with Division.equals, which checks division id and company. Two
		// doctors "D1" in different divisions are therefore not equal.
		return obj instanceof Doctor && Objects.equals(getId(), ((Doctor) obj).getId())
				&& Objects.equals(division.get(), ((Doctor) obj).division.get());
	}

	@Override
	public int hashCode() {
		// Hashes the same two values that equals compares, so equal doctors get equal hashes.
		return Objects.hash(getId(), division.get());
	}

	@Override
	public String toString() {
		return getId() + " - " + lastName.get() + ", " + firstName.get();
	}
}
