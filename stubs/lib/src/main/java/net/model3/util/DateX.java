// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.util;

import java.io.Serializable;
import java.util.Date;

/** A point in time. */
public class DateX implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long _millis;

	protected DateX(long millis) {
		_millis = millis;
	}

	public Date asDate() {
		return new Date(_millis);
	}
}
