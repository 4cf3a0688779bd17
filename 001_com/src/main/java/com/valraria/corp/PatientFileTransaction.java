package com.valraria.corp;

import com.valraria.corp.rules.Stage;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;
import net.model3.chrono.DateTime;

/**
 * One stage change of a patient file (a history row), written by the store when the file moves.
 */
public class PatientFileTransaction extends BaseBusinessBean<PatientFileTransaction> {

	private static final long serialVersionUID = 1L;

	/** Describes the properties (table columns). */
	public static final PatientFileTransaction Meta = new PatientFileTransaction();

	public final Property<Long> patientFileId = new ObservableProperty<Long>(this);
	public final Property<DateTime> creationTimestamp = new ObservableProperty<DateTime>(this);
	public final Property<User> creationUser = new ObservableProperty<User>(this);
	/** The stage the file moved to. */
	public final Property<Stage> stage = new ObservableProperty<Stage>(this);
	public final Property<User> reworker = new ObservableProperty<User>(this);
	public final Property<User> coder = new ObservableProperty<User>(this);
	public final Property<User> dataEntryUser = new ObservableProperty<User>(this);

	public DateTime getCreationTimestamp() {
		return creationTimestamp.get();
	}

	public Stage getStage() {
		return stage.get();
	}
}
