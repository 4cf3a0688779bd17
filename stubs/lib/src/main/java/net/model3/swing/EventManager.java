// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.swing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import net.model3.lang.Visitor;

/**
 * Listeners of type L, told in the order they were added. Safe to add from the EDT while another
 * thread dispatches.
 */
public class EventManager<L> {

	/** When true each listener is told on the Swing event thread, after the caller's dispatch returns. */
	private final boolean _onEventThread;

	private final List<L> _listeners = new CopyOnWriteArrayList<L>();

	private EventManager(boolean onEventThread) {
		_onEventThread = onEventThread;
	}

	public static <L> EventManager<L> create() {
		return new EventManager<L>(false);
	}

	public static <L> EventManager<L> create(boolean onEventThread) {
		return new EventManager<L>(onEventThread);
	}

	public void addListener(L listener) {
		_listeners.add(listener);
	}

	public void removeListener(L listener) {
		_listeners.remove(listener);
	}

	/** Calls the visitor for every listener in turn; a failing listener is logged and the others still run. */
	public void safeDispatch(final Visitor<L> visitor) {
		for (final L listener : _listeners) {
			if (_onEventThread) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Visitor.Helper.safeVisit(visitor, listener);
					}
				});
			}
			else {
				Visitor.Helper.safeVisit(visitor, listener);
			}
		}
	}
}
