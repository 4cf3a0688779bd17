package com.valraria.corp;

import java.util.Objects;

import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/** The kind of a scan batch; it picks the batch's rule set and whether its files may be split. Equal by id. */
public class BatchType extends BaseBusinessBean<BatchType> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> description = new ObservableProperty<String>(this);
	/** "Y": splittable in the coding and data entry queues, "A": always splittable, else not splittable. */
	public final Property<String> splitting = new ObservableProperty<String>(this);
	/** Whether a patient file of this batch type may be split into a new one. */
	public final Property<Boolean> patientFileSplitting = new ObservableProperty<Boolean>(this, false);

	/** The stored batch type of that id; null when there is none. */
	public static BatchType fetchByPk(String id) {
		for (BatchType batchType : ScanningDao.Impl.get().selectAll(BatchType.class)) {
			if (batchType.getId().equals(id)) {
				return batchType;
			}
		}
		return null;
	}

	public String getId() {
		return id.get();
	}

	public String getSplitting() {
		return splitting.get();
	}

	public boolean allowPatientFileSplitting() {
		return patientFileSplitting.get();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BatchType && Objects.equals(getId(), ((BatchType) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return getId() + " - " + description.get();
	}
}
