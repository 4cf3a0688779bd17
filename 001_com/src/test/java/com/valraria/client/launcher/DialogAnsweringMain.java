/*
 * Runs StubbyLauncher.main in this process while a daemon thread checks every 100 ms for a showing
 * JDialog. When it finds one, it prints the message of the JOptionPane inside it after "MESSAGE: "
 * and disposes the dialog on the event thread. Because the thread is a daemon, it never keeps the
 * JVM alive by itself.
 */
package com.valraria.client.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the launcher like its main and answers the first message dialog, printing its text. */
public class DialogAnsweringMain {

	public static void main(String[] args) throws Exception {
		Thread answerer = new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						JOptionPane pane = find(window);
						System.out.println("MESSAGE: " + pane.getMessage());
						// Flushed at once because the launcher may end the process soon after the
						// dialog closes, and the parent test reads only what reached the stream.
						System.out.flush();
						// Disposal runs on the event thread. If the dialog is modal, disposing it
						// ends the launcher's blocking show so the launcher can go on.
						SwingUtilities.invokeLater(window::dispose);
						return;
					}
				}
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		StubbyLauncher.main(args);
	}

	/**
	 * Searches the component tree depth first and returns the first JOptionPane in child order, or
	 * null when there is none.
	 */
	private static JOptionPane find(Component component) {
		if (component instanceof JOptionPane) {
			return (JOptionPane) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				JOptionPane pane = find(child);
				if (pane != null) {
					return pane;
				}
			}
		}
		return null;
	}
}
