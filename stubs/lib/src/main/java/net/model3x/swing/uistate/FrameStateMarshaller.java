// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing.uistate;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

/** Remembers the bounds of each named window (in the user's preferences) across runs. */
public class FrameStateMarshaller {

	private final Preferences _preferences = Preferences.userNodeForPackage(FrameStateMarshaller.class);

	/**
	 * Gives the window the bounds saved under its name, if any, and saves them again whenever it
	 * moves or is resized. The window must be named first.
	 */
	public void attach(final Window window) {
		final String key = window.getName();
		String saved = _preferences.get(key, null);
		if (saved != null) {
			String[] parts = saved.split(",");
			window.setBounds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
					Integer.parseInt(parts[3]));
		}
		window.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				save(key, window);
			}

			@Override
			public void componentResized(ComponentEvent e) {
				save(key, window);
			}
		});
	}

	void save(String key, Window window) {
		_preferences.put(key, window.getX() + "," + window.getY() + "," + window.getWidth() + "," + window.getHeight());
	}
}
