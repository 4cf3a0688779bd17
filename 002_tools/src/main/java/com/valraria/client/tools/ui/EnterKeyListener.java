/*
 * Lets a component press a button with the Enter key: keyPressed calls doClick on the given
 * button, and other key events are ignored.
 */
package com.valraria.client.tools.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;

public class EnterKeyListener implements KeyListener {
	JButton _button;

	public EnterKeyListener(JButton button) {
		_button = button;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			_button.doClick();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
