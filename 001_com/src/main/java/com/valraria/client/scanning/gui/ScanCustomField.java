package com.valraria.client.scanning.gui;

import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.model3.lang.StringX;
import net.model3x.swing.M3Panel;

/**
 * Base class for custom fields shown with a label and an input component.
 *
 *
 */
public abstract class ScanCustomField {

	/**
	 * Custom field type for Long values
	 *
	 */
	public static class LongScanCustomField extends ScanCustomField {

		private final JTextField component;

		/**
		 * @param name
		 * @param label
		 * @param maxLength
		 */
		public LongScanCustomField(String name, String label, final int maxLength) {
			super(name, label);
			component = new JTextField();
			// Must run after the component exists, because it replaces the component's document.
			decorate(maxLength);
		}

		/**
		 * @see com.valraria.client.scanning.gui.ScanCustomField#getComponent()
		 */
		@Override
		public JComponent getComponent() {
			return component;
		}

		@Override
		public void setEnabled(boolean enabled) {
			component.setEnabled(enabled);
		}

		@Override
		public void clear() {
			component.setText("");
		}

		@Override
		public Object getValue() {
			final String text = component.getText();
			// Blank text means no value. The document lets only digits in, but a number larger
			// than `Long.MAX_VALUE` still makes `parseLong` throw, unless `maxLength` keeps the
			// text short enough.
			return StringX.isBlank(text) ? null : Long.parseLong(text);
		}

		private void decorate(final int maxLength) {
			component.setDocument(new PlainDocument() {
				// Each character is tested on its own and non-digits are silently dropped. For
				// example, pasting "12-34" inserts "1234".
				private final Pattern p = Pattern.compile("[0-9]"); // only numbers can be entered.

				@Override
				public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
					// The length cap below counts the text already in the document, wherever the
					// insert goes. With `maxLength` 5 and three digits present, inserting "789"
					// keeps only "78".
					StringBuilder inputBuffer = new StringBuilder();

					for (int i = 0; i < str.length(); i++) {
						char newChar = str.charAt(i);

						if (p.matcher(Character.toString(newChar)).matches()) {
							inputBuffer.append(newChar);
						}
					}

					// enforce max length
					super.insertString(offset, StringX.safeSubstring(inputBuffer.toString(), 0, maxLength - getLength()),
							attr);
				}
			});
		}
	}

	private final String name; // the name of this custom field
	private final String label; // the field's label (for use in the gui).

	/**
	 * Constructor.
	 *
	 * @param name
	 *            The name for the custom field. This cannot be null.
	 * @param label
	 *            The label to display on the screen when showing a component for this field.
	 */
	public ScanCustomField(String name, String label) {
		this.name = name;
		this.label = label;
	}

	/**
	 * Returns this field as a {@link ScanCustomField}.
	 *
	 * @return The ScanCustomField for this. This will not be null.
	 */
	public ScanCustomField asScanCustomField() {
		return this;
	}

	/**
	 * Adds the component used to interact with the value of this field.
	 *
	 * @param panel
	 *            The panel to add the field's component onto. This cannot be null.
	 */
	public void addToPanel(M3Panel panel) {
		// The label goes in a right-aligned cell and the component ends the row, so each field
		// takes one row of the panel.
		panel.add(new JLabel(label), "right");
		panel.add(getComponent(), "wrap");
	}

	/**
	 * Gets the name of this field.
	 *
	 * @return The name of this field. This will not be null.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets whether this custom field is enabled or disabled.
	 *
	 * @param enabled
	 *            <tt>true</tt> if this custom field is enabled. <tt>false</tt> if this field is disabled.
	 */
	public abstract void setEnabled(boolean enabled);

	/**
	 * Clears the value in this custom field.
	 */
	public abstract void clear();

	/**
	 * Gets the value currently set for this custom field. This can be null if the value has not been set.
	 *
	 * @return The value of the custom field.
	 */
	public abstract Object getValue();

	/**
	 * Gets the component created for this scan custom field.
	 *
	 * @return The component to interact with the value of this field. This will not be null.
	 */
	protected abstract JComponent getComponent();
}
