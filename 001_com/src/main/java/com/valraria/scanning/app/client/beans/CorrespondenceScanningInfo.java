package com.valraria.scanning.app.client.beans;

import java.io.Serializable;

/**
 * The correspondence to scan, taken from the system parameters when it is made: the ids of its
 * company, division, location, batch type and doctor ("company", "division", "location",
 * "batchType", "doctor"), and the patient number and encounter its patient file gets
 * ("patientNumber", "encounter"). Absent parameters are empty.
 */
public class CorrespondenceScanningInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _company = System.getProperty("company", "");
	private final String _division = System.getProperty("division", "");
	private final String _location = System.getProperty("location", "");
	private final String _batchType = System.getProperty("batchType", "");
	private final String _doctor = System.getProperty("doctor", "");
	private final String _patientNumber = System.getProperty("patientNumber", "");
	private final String _encounter = System.getProperty("encounter", "");

	public String getCompany() {
		return _company;
	}

	public String getDivision() {
		return _division;
	}

	public String getLocation() {
		return _location;
	}

	public String getBatchType() {
		return _batchType;
	}

	public String getDoctor() {
		return _doctor;
	}

	public String getEncounter() {
		return _encounter;
	}

	/** The patient number, "" when there is none. */
	public String resolvePatientNumberString() {
		return _patientNumber.trim();
	}

	/** The encounter number, 0 when there is none. */
	public Long resolveEncounter() {
		return _encounter.trim().isEmpty() ? 0L : Long.valueOf(_encounter.trim());
	}
}
