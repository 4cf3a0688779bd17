// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.chrono;

/** The months, in calendar order. */
public enum Month {
	January, February, March, April, May, June, July, August, September, October, November, December
}
