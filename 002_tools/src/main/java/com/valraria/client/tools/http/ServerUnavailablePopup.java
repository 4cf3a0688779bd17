/*
 * Shows a modal "server unavailable" dialog while Heartbeater reports the server dead and hides it
 * once the server is alive again. Visibility changes go to ThreadScheduler, because showing an
 * application-modal dialog blocks its caller until it is hidden, and the listener runs inside
 * Heartbeater.setAlive.
 */
package com.valraria.client.tools.http;

import com.valraria.client.tools.heartbeat.Heartbeater;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Dialog;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JLabel;

import net.model3.lang.ThreadScheduler;
import net.model3.swing.GuiHelper;
import net.model3x.swing.M3Panel;

@Singleton
public class ServerUnavailablePopup {

	private JDialog _dialog;
	JLabel _label = new JLabel(
			"<html>The server is currently not available.  This window will close when the server becomes available again.</html>");

	@Inject
	ThreadScheduler _threadScheduler;

	@Inject
	public ServerUnavailablePopup(Heartbeater heartbeater) {
		// No owner and APPLICATION_MODAL, so the dialog blocks input to every other window of the
		// application.
		_dialog = new JDialog(null, Dialog.ModalityType.APPLICATION_MODAL);
		_dialog.setTitle("Server Unavailable");
		M3Panel panel = new M3Panel("ins 5");
		panel.add(_label, "wrap");
		_dialog.add(panel);
		_dialog.pack();
		heartbeater.getEventManager().addListener(new Heartbeater.Listener() {
			@Override
			public void alivenessStateChange(final boolean alive, boolean wasAlive) {
				final boolean dialogVisible = !alive;
				// setAlive fires on every beat, and comparing against the current visibility means
				// repeated same-state notices submit nothing.
				if (dialogVisible != _dialog.isVisible()) {
					_threadScheduler.submit("ServerUnavailablePopup", new Runnable() {
						@Override
						public void run() {
							// Places the dialog's upper-left corner at 200,200 while keeping it
							// fully on screen.
							GuiHelper.positionWindowFullyOnScreen(_dialog, new Point(200, 200),
									GuiHelper.LocationType.UpperLeft);
							_dialog.setVisible(dialogVisible);
						}
					});
				}
			}
		});
	}
}
