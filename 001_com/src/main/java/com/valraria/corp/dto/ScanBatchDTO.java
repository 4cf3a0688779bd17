package com.valraria.corp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.model3.lang.Pair;

/** The charge-entry settings of a batch (from its company). */
public class ScanBatchDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean showMedicalRecordNum;
	public boolean showAmbulanceFields;
	public boolean mandatoryDoctor;
	public boolean validatePracticeGroup;
	public boolean mandatoryAccessionNum;
	/** (code, description) pairs. */
	public List<Pair<String, String>> conditionCodes = new ArrayList<Pair<String, String>>();
	/** (code, description) pairs. */
	public List<Pair<String, String>> transportReasons = new ArrayList<Pair<String, String>>();
}
