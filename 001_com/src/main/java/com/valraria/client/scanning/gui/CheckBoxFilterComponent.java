/*
 * Shows a vertical column of check boxes, one for each distinct value in one column of a bean
 * table model, and uses them as a row filter on that model's row sorter. The constructor builds
 * the boxes, listens for model changes and installs the filter. Each change collects the column
 * values again and adds a box for any new value. Boxes are only ever added. A new box starts
 * ticked with its value allowed. Ticking or unticking a box edits the shared allowed-value set and
 * re-sorts, so the sorter runs the filter again.
 */
package com.valraria.client.scanning.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.DefaultRowSorter;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.java.dev.properties.RProperty;
import net.java.dev.properties.container.IPropertyContext;
import net.model3x.swing.BeanTableModel;

@SuppressWarnings({
	"rawtypes", "unchecked"
})
public class CheckBoxFilterComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private BeanTableModel<Object> _tableModel;
	
	private IPropertyContext _column;
	
	// Distinct column values from the latest refresh. The set is cleared and refilled on every
	// call, so it holds only values present now.
	private Set<Object> _values = new HashSet<Object>();
	
	// One box per value ever seen, keyed by the value's equals and hashCode. Rows that share a
	// value share one box.
	private Map<Object, JCheckBox> _checkBoxes = new HashMap<Object, JCheckBox>();
	
	private RowFilter<BeanTableModel<Object>, Integer> _rowFilter;
	
	// Values whose rows pass the filter. A value enters it when its box is created and then
	// follows that box's ticked state.
	private Set<Object> _allowedValues = new HashSet<Object>();
	
	public CheckBoxFilterComponent(BeanTableModel model, IPropertyContext context) {
		_tableModel = model;
		_column = context;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		_tableModel.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent event) {
				refreshCheckBoxes();
			}
		});
		// The boxes must exist before the filter is installed, so every current value is already
		// allowed when the sorter first filters.
		refreshCheckBoxes();
		addFilterToRowSorter(_tableModel.getRowSorter(), getRowFilter());
	}
	
	// With no existing filter on the sorter, the new one is installed directly. Otherwise both are
	// wrapped in a filter that needs both to pass, so each call adds another condition.
	public static void addFilterToRowSorter(DefaultRowSorter sorter, final RowFilter rowFilter) {
		if (sorter.getRowFilter() == null) {
			sorter.setRowFilter(rowFilter);
		} else {
			final RowFilter originalFilter = sorter.getRowFilter();
			sorter.setRowFilter(new RowFilter<BeanTableModel, Integer>() {
				
				@Override
				public boolean include(Entry<? extends BeanTableModel, ? extends Integer> entry) {
					// Because of the short-circuit, the new filter is not asked about rows the
					// original filter already rejects.
					return originalFilter.include(entry) && rowFilter.include(entry);
				}
			});
		}
	}
	
	void refreshCheckBoxes() {
		
		// These values will be the values that are used to distinguish the different check boxes
		_values.clear();
		
		// Iterate the table models rows and collect the column
		// values, note that this is a set we use in the check box creation
		Iterator iter = _tableModel.getRows().iterator();
		
		while (iter.hasNext()) {
			Object row = iter.next();
			
			Object value = ((RProperty) _column.getProperty(row)).get();
			_values.add(value);
		}
		
		iter = _values.iterator();
		while (iter.hasNext()) {
			final Object value = iter.next();
			
			// If there isn't a check box for that value we create one
			if (_checkBoxes.get(value) == null) {
				final JCheckBox finalCheckBox = new JCheckBox();
				finalCheckBox.setSelected(true);
				finalCheckBox.setText(String.valueOf(value));
				finalCheckBox.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent event) {
						if (finalCheckBox.isSelected()) {
							_allowedValues.add(value);
						} else {
							_allowedValues.remove(value);
						}
						filterChanged();
						
					}
					
				});
				
				// Allowed from the start, which matches the box being ticked on the line above.
				_allowedValues.add(value);
				_checkBoxes.put(value, finalCheckBox);
				add(finalCheckBox);
			}
		}
		
		// Boxes can be added after the panel is on screen, so it is laid out again and repainted.
		invalidate();
		validate();
		repaint();
	}
	
	/*
	 * Re-sort the table when a filter changes
	 */
	void filterChanged() {
		_tableModel.getRowSorter().sort();
	}
	
	public RowFilter<BeanTableModel<Object>, Integer> getRowFilter() {
		if (_rowFilter == null) {
			_rowFilter = new RowFilter<BeanTableModel<Object>, Integer>() {
				
				@Override
				public boolean include(Entry<? extends BeanTableModel<Object>, ? extends Integer> entry) {
					// The identifier is the model row index. The filter reads the bean's property
					// directly, not the cell shown in the table.
					Object row = _tableModel.getRow(entry.getIdentifier());
					Object o = ((RProperty) _column.getProperty(row)).get();
					return _allowedValues.contains(o);
				}
			};
		}
		return _rowFilter;
	}
}
