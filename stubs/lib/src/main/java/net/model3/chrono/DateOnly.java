// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.chrono;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** A calendar date in the local time zone, without a time of day. */
public class DateOnly {
	/** Midnight at the start of the date. */
	final long _millis;

	/** Today. */
	public DateOnly() {
		this(System.currentTimeMillis());
	}

	/** The date that holds the moment. */
	public DateOnly(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		_millis = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
	}

	public DateOnly(Date date) {
		this(date.getTime());
	}

	public DateOnly(int year, Month month, int day) {
		this(new GregorianCalendar(year, month.ordinal(), day).getTimeInMillis());
	}

	/** A new date moved by amount units of the java.util.Calendar field (Calendar.YEAR, ...). */
	public DateOnly add(int calendarField, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(_millis);
		calendar.add(calendarField, amount);
		return new DateOnly(calendar.getTimeInMillis());
	}

	/** Strictly after the other date. */
	public boolean greaterThan(DateOnly other) {
		return _millis > other._millis;
	}

	/** Strictly before the other date. */
	public boolean lessThan(DateOnly other) {
		return _millis < other._millis;
	}

	/** Strictly before the other date. */
	public boolean before(DateOnly other) {
		return lessThan(other);
	}

	/** Midnight at the start of the date, in epoch milliseconds. */
	public long inMillis() {
		return _millis;
	}

	public Date asDate() {
		return new Date(_millis);
	}
}
