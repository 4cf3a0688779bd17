// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.collections;

import java.util.concurrent.LinkedBlockingQueue;

import net.model3.lang.ExceptionPropagator;

/** A first-in first-out queue between threads; take() waits for an element. */
public class Queue<T> {
	final LinkedBlockingQueue<T> _queue = new LinkedBlockingQueue<T>();

	public void put(T element) {
		_queue.add(element);
	}

	public T take() {
		try {
			return _queue.take();
		} catch (InterruptedException e) {
			throw ExceptionPropagator.throwUnchecked(e);
		}
	}
}
