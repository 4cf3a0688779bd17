package com.valraria.client.scanning.gui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

// This class allow you to add buttons to a column in a table find
//	which row was clicked
// Simply create the ButtonColumn object and supply it with a	JTAble
//	reference and the index of the column you want the buttons added to
public class ButtonColumn
		extends AbstractCellEditor
		implements TableCellRenderer, TableCellEditor, ActionListener
{

	private static final long serialVersionUID = 1L;
	JTable _table;
	JButton _renderButton;
	JButton _editButton;
	String _text;
	ButtonColumnListener _buttonColumnListener;

	/**
	 * Installs this one object as both renderer and editor of the column. Every cell shares the
	 * same two buttons, so all show the text from setText.
	 */
	public ButtonColumn(JTable table, int column) {
		this._table = table;

		_renderButton = new JButton("select");
		_renderButton.setMargin(new Insets(1, 2, 2, 1));
		_editButton = new JButton("select");
		_editButton.setFocusPainted(false);
		_editButton.addActionListener(this);
		_editButton.setMargin(new Insets(1, 2, 2, 1));

		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(column).setCellRenderer(this);
		columnModel.getColumn(column).setCellEditor(this);
	}

	public void setText(String text) {
		_renderButton.setText(text);
		_editButton.setText(text);
	}

	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		// Focus wins over selection: a focused cell keeps normal button colors even when selected.
		if (hasFocus) {
			_renderButton.setForeground(table.getForeground());
			_renderButton.setBackground(UIManager.getColor("Button.background"));
		}
		else if (isSelected) {
			_renderButton.setForeground(table.getSelectionForeground());
			_renderButton.setBackground(table.getSelectionBackground());
		}
		else {
			_renderButton.setForeground(table.getForeground());
			_renderButton.setBackground(UIManager.getColor("Button.background"));
		}

		return _renderButton;
	}

	public Component getTableCellEditorComponent(
			JTable table, Object value,
			boolean isSelected, int row, int column)
	{
		// The cell value is kept only as the editor value, with null becoming "". The button label
		// does not come from it.
		_text = (value == null) ? "" : value.toString();
		return _editButton;
	}

	public Object getCellEditorValue() {
		return _text;
	}

	//  Listen to Button press events and fire events as neccessary
	public void actionPerformed(ActionEvent e) {
		// Editing stops before the listener runs, so the table is no longer editing when it is
		// notified.
		fireEditingStopped();

		if ( _buttonColumnListener != null ) {

			// Selected row index in the table's view order, or -1 if no row is selected.
			int rowIndex = _table.getSelectedRow();
			_buttonColumnListener.buttonPressed( rowIndex );
		}
	}

	public void setButtonColumnListener(ButtonColumnListener l) {
		_buttonColumnListener = l;
	}

	// This interface provides a form of callback for "onClick" button events
	// Pass it the row of the  table that was selected
	public interface ButtonColumnListener
	{
		public void buttonPressed(int row);
	}

}
