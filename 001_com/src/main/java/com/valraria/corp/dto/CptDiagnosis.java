package com.valraria.corp.dto;

/** A diagnosis code, ICD-9 (services before 2015-10-01) or ICD-10. */
public class CptDiagnosis extends CptCode {

	private static final long serialVersionUID = 1L;

	public String gender;
	public boolean icd9;

	public String getGender() {
		return gender;
	}

	public boolean isIcd9() {
		return icd9;
	}
}
