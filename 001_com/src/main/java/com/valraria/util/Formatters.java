package com.valraria.util;

import java.text.SimpleDateFormat;

import net.model3.chrono.DateOnly;

/** Display formats of dates; null gives an empty text. */
public class Formatters {

	public static String formatMonthDayYear(DateOnly date) {
		return formatMonthDayYear(date == null ? null : date.asDate());
	}

	public static String formatMonthDayYear(java.util.Date date) {
		return date == null ? "" : new SimpleDateFormat("MM/dd/yyyy").format(date);
	}
}
