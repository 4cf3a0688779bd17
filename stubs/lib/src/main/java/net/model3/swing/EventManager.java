// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.swing;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.model3.lang.Visitor;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * Listeners of type L, told in the order they were added. Safe to add from the EDT while another
 * thread dispatches.
 */
public class EventManager<L> {

	private static final Logger logger = LoggerHelper.getLogger(EventManager.class);

	/** When true the listeners are held weakly, so a listener nobody else keeps (a closed panel) drops out. */
	private final boolean _weak;

	/** The listeners, or WeakReferences to them. */
	private final List<Object> _listeners = new CopyOnWriteArrayList<Object>();

	private EventManager(boolean weak) {
		_weak = weak;
	}

	public static <L> EventManager<L> create() {
		return new EventManager<L>(false);
	}

	public static <L> EventManager<L> create(boolean weakListeners) {
		return new EventManager<L>(weakListeners);
	}

	public void addListener(L listener) {
		_listeners.add(_weak ? new WeakReference<L>(listener) : listener);
	}

	public void removeListener(L listener) {
		for (Object entry : _listeners) {
			if (listenerOf(entry) == listener) {
				_listeners.remove(entry);
			}
		}
	}

	/** Calls the visitor for every listener in turn; a failing listener is logged and the others still run. */
	public void safeDispatch(Visitor<L> visitor) {
		for (Object entry : _listeners) {
			L listener = listenerOf(entry);
			if (listener == null) {
				_listeners.remove(entry);
				continue;
			}
			try {
				visitor.visit(listener);
			}
			catch (Exception e) {
				logger.error("listener {} failed", listener, e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private L listenerOf(Object entry) {
		return _weak ? ((WeakReference<L>) entry).get() : (L) entry;
	}
}
