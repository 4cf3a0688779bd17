// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

/** A length of time, written as a number and a unit: "5 seconds", "1 minute". */
public class TimeDuration {
	final long _millis;

	public TimeDuration(String text) {
		String[] parts = text.trim().split("\\s+");
		String unit = parts[1].toLowerCase();
		long factor;
		if (unit.startsWith("sec"))
			factor = 1000;
		else if (unit.startsWith("min"))
			factor = 60 * 1000;
		else
			throw new IllegalArgumentException("unknown time unit in '" + text + "'");
		_millis = Math.round(Double.parseDouble(parts[0]) * factor);
	}

	TimeDuration(long millis) {
		_millis = millis;
	}

	public static TimeDuration fromMinutes(double minutes) {
		return new TimeDuration(Math.round(minutes * 60 * 1000));
	}

	public long inMillis() {
		return _millis;
	}

	/** Sleeps this long; an interrupt ends the sleep early and stays set on the thread. */
	public void sleep() {
		try {
			Thread.sleep(_millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
