package com.valraria.corp.dto;

import net.model3.chrono.DateOnly;

/** An ASA (anesthesia) code of a procedure, valid for services in a span of dates. */
public class CptAsaProcedure extends CptCode {

	private static final long serialVersionUID = 1L;

	/** The base units. */
	public int timesPerformed;
	/** The first date of service it is valid for; null for no limit. */
	public java.sql.Date effectiveDate;
	/** The last date of service it is valid for; null for no limit. */
	public java.sql.Date expirationDate;

	public int getTimesPerformed() {
		return timesPerformed;
	}

	/** Whether it is valid for that date of service; with no date every one is. */
	boolean isValidOn(DateOnly dateOfService) {
		return dateOfService == null || (effectiveDate == null || !dateOfService.before(new DateOnly(effectiveDate)))
				&& (expirationDate == null || !new DateOnly(expirationDate).before(dateOfService));
	}
}
