/*
 * Shows date-like table cell values as text in the M/d/yyyy H:mm pattern. DateX, DateProvider and
 * GregorianCalendar values are first turned into a Date. Any other non-null value goes to the
 * formatter unchanged, and null shows as empty.
 */
package com.valraria.client.scanning.gui;

import java.awt.Component;
import java.util.GregorianCalendar;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.model3.chrono.DateProvider;
import net.model3.text.ThreadSafeSimpleDateFormat;
import net.model3.util.DateX;

public class DateCellRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 3393018104930693177L;
	
	private final ThreadSafeSimpleDateFormat _dateFormatter = new ThreadSafeSimpleDateFormat("M/d/yyyy H:mm");
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Object dateValue = value;
		
		if (value instanceof DateX) {
			dateValue = ((DateX) value).asDate();
		} else if (value instanceof DateProvider) {
			dateValue = ((DateProvider) value).asDate();
		} else if (value instanceof GregorianCalendar) {
			dateValue = ((GregorianCalendar) value).getTime();
		}
		
		if (dateValue != null) {
			setText(_dateFormatter.format(dateValue));
		} else {
			setText("");
		}
		
		// The superclass method is not called, so only the text is updated. The selection and
		// focus arguments have no effect on colors or border.
		return this;
	}
	
}
