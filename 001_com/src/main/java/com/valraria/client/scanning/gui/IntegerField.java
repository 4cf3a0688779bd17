/*
 * Wraps a digits-only text field in a panel and exposes its contents as an int, with 0 standing
 * for blank in both directions.
 */
package com.valraria.client.scanning.gui;

import javax.swing.JTextField;

import net.model3.lang.StringX;
import net.model3x.swing.M3Panel;
import net.model3x.swing.textfield.CaseSensitivity;
import net.model3x.swing.textfield.DigitsOnlyTextAcceptor;
import net.model3x.swing.textfield.TextFieldUtils;

public class IntegerField extends M3Panel {
    private static final long serialVersionUID = -2125343228581840499L;
    JTextField _textField;

    public IntegerField() {
        this(10);
    }

    public IntegerField(int columns) {
        super("ins 0, fill");
        _textField = new JTextField(columns);
        add(_textField, "grow");

        TextFieldUtils.decorate(_textField, new DigitsOnlyTextAcceptor(), CaseSensitivity.Insensitve);
    }

    public void setValue(int value) {
        // Zero is shown as empty text, so setValue(0) and a blank field both read back as 0.
        if (value == 0) {
            _textField.setText("");
        } else {
            _textField.setText(String.valueOf(value));
        }
    }

    public void setColumns(int columns) {
        _textField.setColumns(columns);
    }

    public int getColumns() {
        return _textField.getColumns();
    }

    public JTextField getTextField() {
        return _textField;
    }

    public int getValue() {
        if (StringX.isBlank(_textField.getText())) {
            return 0;
        }
        // Parses the raw text without trimming it. Text beyond the int range makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(_textField.getText());
    }

    public boolean isBlank() {
        return StringX.isBlank(_textField.getText());
    }

    /**
     * Enables or disables the inner field as well, because Swing does not pass a panel's enabled
     * state on to its children.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _textField.setEnabled(enabled);
    }
}
