package com.valraria.client.scanning.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.text.JTextComponent;

/**
 * Clears the inputs of a form.
 */
public class FormHelper {

	/**
	 * Resets every input below the container: a ResettableForm resets itself, any other text
	 * component is emptied. The container itself is left alone, since its own resetForm calls this.
	 */
	public static void resetForm(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof ResettableForm) {
				((ResettableForm) component).resetForm();
			} else if (component instanceof JTextComponent) {
				((JTextComponent) component).setText("");
			} else if (component instanceof Container) {
				resetForm((Container) component);
			}
		}
	}
}
