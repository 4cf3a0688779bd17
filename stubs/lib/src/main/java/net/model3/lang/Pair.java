// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.io.Serializable;

/** Two values. */
public class Pair<L, R> implements Serializable {
	private static final long serialVersionUID = 1L;

	final L _left;
	final R _right;

	public Pair(L left, R right) {
		_left = left;
		_right = right;
	}

	public L getLeft() {
		return _left;
	}

	public R getRight() {
		return _right;
	}
}
