// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.chrono;

import java.text.SimpleDateFormat;

import net.model3.util.DateX;

/** A timestamp. */
public class DateTime extends DateX {
	private static final long serialVersionUID = 1L;

	/** Now. */
	public DateTime() {
		super(System.currentTimeMillis());
	}

	/** For people to read: "Oct 1, 2015 1:05:09 PM". */
	public String asFriendlyString() {
		return new SimpleDateFormat("MMM d, yyyy h:mm:ss a").format(asDate());
	}

	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(asDate());
	}
}
