package com.valraria.client.scanning.gui;

/**
 * Interface implemented by forms that can be reset in order to work with a new object.
 *
 *
 */
public interface ResettableForm {

	/**
	 * Called to reset the form to a default state.
	 */
	void resetForm();
}
