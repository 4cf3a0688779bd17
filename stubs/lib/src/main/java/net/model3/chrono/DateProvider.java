// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.chrono;

import java.util.Date;

/** Something that stands for a date. */
public interface DateProvider {
	Date asDate();
}
