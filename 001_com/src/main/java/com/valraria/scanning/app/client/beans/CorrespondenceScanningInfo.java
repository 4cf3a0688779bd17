package com.valraria.scanning.app.client.beans;

import java.io.Serializable;

/**
 * The correspondence to scan, as the host hands it in: the ids of its company, division, location,
 * batch type and doctor, and the patient number and encounter its patient file gets. The default
 * instance, which ordinary scans use, has them all empty.
 */
public class CorrespondenceScanningInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _company;
	private final String _division;
	private final String _location;
	private final String _batchType;
	private final String _doctor;
	private final String _patientNumber;
	private final String _encounter;

	public CorrespondenceScanningInfo() {
		this("", "", "", "", "", "", "");
	}

	public CorrespondenceScanningInfo(String company, String division, String location, String batchType, String doctor,
			String patientNumber, String encounter) {
		_company = company;
		_division = division;
		_location = location;
		_batchType = batchType;
		_doctor = doctor;
		_patientNumber = patientNumber;
		_encounter = encounter;
	}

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
