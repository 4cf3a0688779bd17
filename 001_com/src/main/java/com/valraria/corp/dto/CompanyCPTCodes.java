package com.valraria.corp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A company's code tables for charge entry: procedures (with their ASA codes), modifiers and diagnoses. */
public class CompanyCPTCodes implements Serializable {

	private static final long serialVersionUID = 1L;

	public String companyCode;
	public List<CptProcedure> procedures = new ArrayList<CptProcedure>();
	public List<CptModifier> modifiers = new ArrayList<CptModifier>();
	/** ICD-9 and ICD-10 diagnoses together. */
	public List<CptDiagnosis> diagnosis = new ArrayList<CptDiagnosis>();

	public String getCompanyCode() {
		return companyCode;
	}

	public List<CptProcedure> getProcedures() {
		return procedures;
	}

	public List<CptModifier> getModifiers() {
		return modifiers;
	}

	public List<CptDiagnosis> getDiagnosis() {
		return diagnosis;
	}

	/** The procedure of that code (padded or not); null for an unknown code. */
	public CptProcedure lookupProcedure(String code) {
		return lookup(CptProcedure.class, code);
	}

	/** The procedure, modifier or diagnosis of that code (padded or not); null for an unknown code. */
	public <T extends CptCode> T lookup(Class<T> type, String code) {
		List<? extends CptCode> codes = type == CptProcedure.class ? procedures : type == CptModifier.class ? modifiers : diagnosis;
		for (CptCode cptCode : codes) {
			if (cptCode.hasCode(code)) {
				return type.cast(cptCode);
			}
		}
		return null;
	}
}
