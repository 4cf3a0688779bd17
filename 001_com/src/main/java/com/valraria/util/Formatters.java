package com.valraria.util;

import java.text.SimpleDateFormat;

import net.model3.chrono.DateOnly;

/** Display formats of dates; null gives an empty text. */
public class Formatters {

	static final String MONTH_DAY_YEAR = "MM/dd/yyyy";

	public static String formatMonthDayYear(DateOnly date) {
		return date == null ? "" : new SimpleDateFormat(MONTH_DAY_YEAR).format(date.asDate());
	}

	public static String formatMonthDayYear(java.sql.Date date) {
		return date == null ? "" : new SimpleDateFormat(MONTH_DAY_YEAR).format(date);
	}
}
