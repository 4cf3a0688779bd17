package com.valraria.util;

import java.time.Instant;
import java.time.ZoneId;

public class TimeZoneFixer {

	/**
	 * A date-only value stored as midnight in another time zone shows here as a few hours before or
	 * after local midnight, so on the wrong day for zones west of it. This returns the local
	 * midnight nearest to the value, which is its calendar day; null stays null.
	 */
	public static java.sql.Date fixDate(java.sql.Date date) {
		if (date == null) {
			return null;
		}
		return java.sql.Date.valueOf(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().plusHours(12).toLocalDate());
	}
}
