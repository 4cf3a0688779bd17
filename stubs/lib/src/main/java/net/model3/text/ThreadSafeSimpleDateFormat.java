// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A SimpleDateFormat that threads may share: each thread formats with its own copy. */
public class ThreadSafeSimpleDateFormat extends DateFormat {
	private static final long serialVersionUID = 1L;

	final transient ThreadLocal<SimpleDateFormat> _format;

	public ThreadSafeSimpleDateFormat(String pattern) {
		calendar = Calendar.getInstance();
		numberFormat = NumberFormat.getIntegerInstance();
		_format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return _format.get().format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		return _format.get().parse(source, pos);
	}
}
