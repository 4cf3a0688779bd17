/*
 * Holds the keyed values of one billing line as observable properties and links it to its patient
 * file by id only. ScanBatch.addCharge uses that id to find the file whose charges list takes the
 * line. The sequence tells the line apart within its file, and PatientFile.getMaxChargeSequence
 * reads it. The shared Meta instance is built without defaults, so its three count properties stay
 * null.
 */
package com.valraria.corp;

import java.sql.Date;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * A billing line keyed against a patient file. Within its file it is known by its sequence.
 */
public class CodingCharge extends BaseBusinessBean<CodingCharge> {

	private static final long serialVersionUID = 1L;

	/** Describes the properties (table columns). */
	public static final CodingCharge Meta = new CodingCharge(false);

	/**
	 * Only the file's id is kept, never the PatientFile object, so ScanBatch.addCharge has to look
	 * the file up again by this value.
	 */
	public final Property<Long> patientFileId = new ObservableProperty<Long>(this);
	public final Property<String> patientNumber = new ObservableProperty<String>(this);
	/**
	 * Must be set before the charge goes into a file's charges list, because
	 * PatientFile.getMaxChargeSequence unboxes it to an int.
	 */
	public final Property<Integer> sequence = new ObservableProperty<Integer>(this);
	public final Property<Date> dateOfService = new ObservableProperty<Date>(this);
	public final Property<String> locationId = new ObservableProperty<String>(this);
	public final Property<String> doctorId = new ObservableProperty<String>(this);
	public final Property<String> medicalRecordNum = new ObservableProperty<String>(this);
	public final Property<String> procedureCode = new ObservableProperty<String>(this);
	/**
	 * Kept beside procedureCode, so setting one leaves the other unchanged.
	 */
	public final Property<String> priorProcedureCode = new ObservableProperty<String>(this);
	public final Property<Integer> procedureBaseUnits = new ObservableProperty<Integer>(this);
	public final Property<Integer> timesPerformed = new ObservableProperty<Integer>(this);
	public final Property<String> asaProcedureCode = new ObservableProperty<String>(this);
	public final Property<Integer> asaProcedureBaseUnits = new ObservableProperty<Integer>(this);
	public final Property<String> diagnosis1Code = new ObservableProperty<String>(this);
	public final Property<String> diagnosis2Code = new ObservableProperty<String>(this);
	public final Property<String> diagnosis3Code = new ObservableProperty<String>(this);
	public final Property<String> diagnosis4Code = new ObservableProperty<String>(this);
	public final Property<String> modifier1Code = new ObservableProperty<String>(this);
	public final Property<String> modifier2Code = new ObservableProperty<String>(this);
	public final Property<String> modifier3Code = new ObservableProperty<String>(this);
	public final Property<String> modifier4Code = new ObservableProperty<String>(this);
	public final Property<String> conditionCode1 = new ObservableProperty<String>(this);
	public final Property<String> conditionCode2 = new ObservableProperty<String>(this);
	public final Property<String> conditionCode3 = new ObservableProperty<String>(this);
	public final Property<String> conditionCode4 = new ObservableProperty<String>(this);
	public final Property<String> conditionCode5 = new ObservableProperty<String>(this);
	public final Property<String> transportationReason = new ObservableProperty<String>(this);
	public final Property<String> referralId = new ObservableProperty<String>(this);
	public final Property<String> accessionNumber = new ObservableProperty<String>(this);
	/** The page the charge was keyed against. */
	public final Property<ScannedImage> image = new ObservableProperty<ScannedImage>(this);

	/** With defaults, the counts start at 0 instead of empty. */
	public CodingCharge(boolean withDefaults) {
		// With defaults, the base units and times performed start at 0, so arithmetic on them does
		// not meet null. Without defaults, as for Meta, all three stay null until set.
		if (withDefaults) {
			timesPerformed.set(0);
			procedureBaseUnits.set(0);
			asaProcedureBaseUnits.set(0);
		}
	}

	public String getAccessionNumber() {
		return accessionNumber.get();
	}

	/** Copies the header of the patient file (its id and patient) onto a new charge. */
	public void updateHeaderInfo(PatientFile patientFile) {
		// The id is set first, then the patient number is copied from the file. A null file throws
		// before anything is set.
		setPatientFile(patientFile);
		patientNumber.set(patientFile.patientNumber.get());
	}

	public void setPatientFile(PatientFile patientFile) {
		// The id is copied as a value, so a later change to the file's id does not reach this
		// charge.
		patientFileId.set(patientFile.getId());
	}

	@Override
	public String toString() {
		// Example: file 12, sequence 3, procedure "X" gives "CodingCharge(patientFileId=12,
		// sequence=3, procedure=X)".
		return "CodingCharge(patientFileId=" + patientFileId.get() + ", sequence=" + sequence.get() + ", procedure="
				+ procedureCode.get() + ")";
	}
}
