// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing.textfield;

import java.util.function.IntPredicate;

/** Accepts the characters 0 to 9 only. */
public class DigitsOnlyTextAcceptor implements IntPredicate {

	@Override
	public boolean test(int ch) {
		return ch >= '0' && ch <= '9';
	}
}
