package com.valraria.client.scanning.gui;

import java.awt.BorderLayout;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.model3x.swing.BeanTableModel;

/**
 * A panel containing a text field whose text is used as a case-insensitive
 * regular expression to filter the rows of a table model.
 */
public class RegexFilterTextfield extends JPanel {

	private static final long serialVersionUID = 1L;

	private BeanTableModel<Object> _tableModel;
	private JTextField _textField;

	private RowFilter<BeanTableModel<Object>, Integer> _delegateFilter;

	/**
	 * Creates a new RegexFilterTextfield for the given table model.
	 * 
	 * @param tableModel
	 */
	@SuppressWarnings("unchecked")
	public RegexFilterTextfield(BeanTableModel<?> tableModel) {
		// Unchecked cast, so that the wrapper filter below can be added to the model's row sorter.
		_tableModel = (BeanTableModel<Object>) tableModel;

		_textField = new JTextField();

		this.setLayout(new BorderLayout());
		this.add(_textField);

		_textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				filterChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				filterChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				filterChanged();
			}
		});

		// The wrapper is installed once and asks `getDelegateFilter` for every entry. Replacing
		// `_delegateFilter` therefore changes filtering without registering again. While there is
		// no delegate, every row passes.
		CheckBoxFilterComponent.addFilterToRowSorter(_tableModel.getRowSorter(), new RowFilter() {
			@Override
			public boolean include(Entry entry) {
				if (getDelegateFilter() == null) {
					return true;
				}

				return getDelegateFilter().include(entry);
			}
		});
	}

	/**
	 * Length of the text field's text when the filter last changed.
	 */
	int previousLength = 0;

	/**
	 * Filter change triggered in response to insert/remove/update in the text field's document.
	 */
	void filterChanged() {
		// Re-filters only when the text has 3 or more characters, or has just dropped below 3.
		// Typing "a" then "ab" does nothing. Going from "abc" to "ab" re-sorts with no delegate,
		// so all rows show again. Clearing `_delegateFilter` forces it to be rebuilt from the
		// current text.
		if (_textField.getText().length() >= 3 || (previousLength >= 3 && _textField.getText().length() < 3)) {
			_delegateFilter = null;
			_tableModel.getRowSorter().sort();
		}
		// Remembered so the next change can tell whether the text just fell below 3 characters.
		previousLength = _textField.getText().length();
	}

	/**
	 * Gets the filter to be used to filter the table. This will be null if there is not a sufficient number of
	 * characters (3+) in the text field.
	 * 
	 * @return The delegate filter to be used to filter the table, or null if the text is too short.
	 */
	public RowFilter<BeanTableModel<Object>, Integer> getDelegateFilter() {
		// Built lazily and cached until `filterChanged` clears it.
		if (_delegateFilter == null && _textField.getText().length() >= 3) {
			// The raw text is compiled as a regex. Text with invalid regex syntax, such as an
			// unclosed bracket, is searched for literally instead.
			Pattern pattern;
			try {
				pattern = Pattern.compile(_textField.getText(), Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				pattern = Pattern.compile(Pattern.quote(_textField.getText()), Pattern.CASE_INSENSITIVE);
			}
			_delegateFilter = new RegexFilter<>(pattern);
		}
		return _delegateFilter;
	}

	/**
	 * Gets the text field used as the filter for the table.
	 * <p>
	 * Changes to this {@code JTextField}'s document update the table's filter.
	 * 
	 * @return The text field used as the filter for the table. This will not be null.
	 * 
	 * @see #getDelegateFilter()
	 */
	public JTextField getTextField() {
		return _textField;
	}
}
