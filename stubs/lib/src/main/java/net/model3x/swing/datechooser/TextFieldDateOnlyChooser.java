// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing.datechooser;

import java.awt.event.KeyListener;
import java.text.ParseException;

import net.model3.chrono.DateOnly;

import org.jdesktop.swingx.JXDatePicker;

/** A date text field (month/day/year) with a calendar button; its value is a DateOnly, null when empty. */
public class TextFieldDateOnlyChooser extends JXDatePicker {

	private static final long serialVersionUID = 1L;

	public TextFieldDateOnlyChooser() {
		setFormats("MM/dd/yyyy");
	}

	/** The date in the field, taking text typed but not yet committed; null when the field is empty. */
	public DateOnly getValue() {
		try {
			commitEdit();
		}
		catch (ParseException e) {
			// Text that is not a date leaves the last valid date in place.
		}
		return getDate() == null ? null : new DateOnly(getDate());
	}

	/** Null clears the field; the field shows the value even when its text was cleared meanwhile. */
	public void setValue(DateOnly value) {
		setDate(value == null ? null : value.asDate());
		getEditor().setValue(getDate());
	}

	/** Key listeners also hear the text field, where the typing happens. */
	@Override
	public synchronized void addKeyListener(KeyListener listener) {
		super.addKeyListener(listener);
		if (getEditor() != null) {
			getEditor().addKeyListener(listener);
		}
	}
}
