// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

public class ThreadX {

	public static void sleep(TimeDuration duration) {
		duration.sleep();
	}
}
