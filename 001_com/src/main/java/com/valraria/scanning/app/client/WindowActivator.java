package com.valraria.scanning.app.client;

import java.awt.Frame;
import java.awt.Window;

/**
 * Brings a window to the foreground.
 */
public class WindowActivator {

	/** Restores and raises each showing frame with that title; does nothing when none has it. */
	public static void activateWindow(String title) {
		for (Window window : Window.getWindows()) {
			if (window instanceof Frame && window.isShowing() && title.equals(((Frame) window).getTitle())) {
				Frame frame = (Frame) window;
				frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
				frame.toFront();
				frame.requestFocus();
			}
		}
	}
}
