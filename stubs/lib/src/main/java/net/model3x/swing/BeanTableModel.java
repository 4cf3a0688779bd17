// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import net.java.dev.properties.RProperty;
import net.java.dev.properties.container.IPropertyContext;

/** A table of row beans; each column is a ColumnHandler or a bean property. */
public class BeanTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/** Pixels per character of a column's preferred width. */
	private static final int CHARACTER_WIDTH = 8;

	private final List<ColumnHandler<T>> _columns = new ArrayList<ColumnHandler<T>>();
	private List<T> _rows = new ArrayList<T>();
	private TableRowSorter<BeanTableModel<T>> _rowSorter;

	public ColumnHandler<T> addColumn(ColumnHandler<T> handler) {
		_columns.add(handler);
		fireTableStructureChanged();
		return handler;
	}

	/** A column showing the property of this context on each row: its display name, type and value. */
	public ColumnHandler<T> addColumn(final IPropertyContext context) {
		return addColumn(new AbstractColumnHandler<T>(context.getDisplayName(), context.getType()) {
			@Override
			public Object getColumnValue(T rowBean, int rowIndex) {
				return ((RProperty<?>) context.getProperty(rowBean)).get();
			}
		});
	}

	/** A column for this property (of any bean of the row class), through its context. */
	public ColumnHandler<T> addColumn(RProperty<?> property) {
		return addColumn(property.getContext());
	}

	public void clearColumns() {
		_columns.clear();
		fireTableStructureChanged();
	}

	/** The rows are copied into the model's own list. */
	public void setRows(List<T> rows) {
		_rows = rows == null ? new ArrayList<T>() : new ArrayList<T>(rows);
		fireTableDataChanged();
	}

	/** The model's own list: callers may change it and then fire a table event. */
	public List<T> getRows() {
		return _rows;
	}

	public T getRow(int modelIndex) {
		return _rows.get(modelIndex);
	}

	public void addRow(T row) {
		_rows.add(row);
		fireTableRowsInserted(_rows.size() - 1, _rows.size() - 1);
	}

	/** One sorter for this model, made on first use. */
	public TableRowSorter<BeanTableModel<T>> getRowSorter() {
		if (_rowSorter == null) {
			_rowSorter = new TableRowSorter<BeanTableModel<T>>(this);
		}
		return _rowSorter;
	}

	/** Gives each table column whose handler has a preferred width that width. */
	public void setPreferredWidths(TableColumnModel columnModel) {
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			if (column.getModelIndex() < _columns.size()) {
				Integer width = _columns.get(column.getModelIndex()).getPreferredWidth();
				if (width != null) {
					column.setPreferredWidth(width * CHARACTER_WIDTH);
				}
			}
		}
	}

	@Override
	public int getColumnCount() {
		return _columns.size();
	}

	@Override
	public int getRowCount() {
		return _rows.size();
	}

	@Override
	public String getColumnName(int column) {
		return _columns.get(column).getName();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return _columns.get(column).getColumnClass();
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return _columns.get(column).isEditable();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return _columns.get(column).getColumnValue(_rows.get(row), row);
	}
}
