package com.valraria.corp.dto;

import java.util.ArrayList;
import java.util.List;

import net.model3.chrono.DateOnly;

/** A procedure code with its base units and the ASA codes that go with it. */
public class CptProcedure extends CptCode {

	private static final long serialVersionUID = 1L;

	public String gender;
	public String typeOfService;
	/** The base units. */
	public int timesPerformed;
	/** Every ASA code of the procedure, whatever its dates. */
	public List<CptAsaProcedure> asaProcedures = new ArrayList<CptAsaProcedure>();

	public String getGender() {
		return gender;
	}

	public String getTypeOfService() {
		return typeOfService;
	}

	public int getTimesPerformed() {
		return timesPerformed;
	}

	/** The ASA codes valid for that date of service (all of them for a null date). */
	public List<CptAsaProcedure> getAsaProcedureList(DateOnly dateOfService) {
		List<CptAsaProcedure> valid = new ArrayList<CptAsaProcedure>();
		for (CptAsaProcedure asaProcedure : asaProcedures) {
			if (asaProcedure.isValidOn(dateOfService)) {
				valid.add(asaProcedure);
			}
		}
		return valid;
	}

	public int getAsaProcedureCount(DateOnly dateOfService) {
		return getAsaProcedureList(dateOfService).size();
	}

	/** That ASA code if it is valid for the date of service; null otherwise. */
	public CptAsaProcedure getAsaProcedure(String code, DateOnly dateOfService) {
		for (CptAsaProcedure asaProcedure : getAsaProcedureList(dateOfService)) {
			if (asaProcedure.hasCode(code)) {
				return asaProcedure;
			}
		}
		return null;
	}
}
