package com.valraria.client.scanning.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import net.java.dev.properties.RProperty;
import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/**
 * Table model for RBeans, direction from their properties.
 * column types are the type of the RProperties.
 * cell values are the values of the RProperties.
 * @param <TRow> The type for rows in the table.
 */
public class BeanPropTableModel<TRow> extends AbstractTableModel  {

    private static final long serialVersionUID = 480277053336628431L;

    private final Class<TRow> _rowClass;

    private final List<IPropertyContext> _columns = new ArrayList<IPropertyContext>();

    private List<TRow> _rows = new ArrayList<TRow>();

    /** see: {@link #getRowSorter()} */
    private TableRowSorter<BeanPropTableModel<TRow>> _rowSorter;

    /** Create a model with a column for every property of the row class. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public BeanPropTableModel(final Class<TRow> rowClass, boolean addAllColumns) {
        this._rowClass = rowClass;
        // Every property of the row class becomes a column, whatever addAllColumns says. The cast
        // through a raw List adapts the list to IPropertyContext.
        for (IPropertyContext pc : (List<IPropertyContext>) (List) BeanContainer.get().getContext(rowClass).getProperties()) {
            addColumn(pc);
            
        }
    }

    /** The class of the <code>TRow</code> generic parameter that was used in the constructor. */
    public Class<TRow> getRowClass() {
        return this._rowClass;
    }

    /**
     * Add a column for an {@link net.java.dev.properties.RProperty}.
     * 
     * Column name = RProperty.getDisplayName()
     * Column type = RProperty.getType()
     * Column value = RProperty.get()
     */
    public void addColumn(RProperty<?> property) {
        // Stores the context, not the property, so one column serves every row bean.
        this._columns.add(property.getContext());
    }

    /**
     * Fires no table event. Columns added after getRowSorter first runs get no comparator from it.
     */
    public void addColumn(IPropertyContext pc) {
        this._columns.add(pc);
        
    }

    /** {@inheritDoc} */
    @Override
	public int getColumnCount() {
        return this._columns.size();
    }

    /**
     * Get the property context for the column.
     * Derived class can use this to override any of the default behaviour for columns accessors.
     */
    public IPropertyContext getColumn(int columnIndex) {
        return this._columns.get(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
	public int getRowCount() {
        return this._rows.size();
    }

    /** {@inheritDoc} */
    @Override
	public Class<?> getColumnClass(int columnIndex) {
        return getColumn(columnIndex).getType();
    }

    /** {@inheritDoc} */
    @Override
	public String getColumnName(int columnIndex) {
        return getColumn(columnIndex).getDisplayName();
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
        // The column context resolves the property on this row's bean, and the value is read fresh
        // on each call.
        return ((RProperty<Object>)getColumn(columnIndex).getProperty(getRow(rowIndex))).get();
    }

    /**
     * Get the row bean at the specified index.
     */
    public TRow getRow(int rowIndex) {
        return getRows().get(rowIndex);
    }

    /**
     * Get the list of row beans for this model.
     * Intent is that callers can add, set, or remove items from the returned list.
     */
    public List<TRow> getRows() {
        // Live list: changes made through it fire no table events, so callers must fire them.
        return this._rows;
    }

    /**
     * Set the list of rows.
     * 
     * @param rows This object will be managed directly by the model.
     *             The table model might try to make changes to the object, like
     *             sorting for example, so the caller should not do anything with
     *             this list object but pass it directly to this setter.
     */
    public void setRows(List<TRow> rows) {
        // Stored as given, not copied, and no table event is fired.
        this._rows = rows;
    }

    public void addRow(TRow row) {
        this._rows.add(row);
        // Index of the appended row; for example, with 3 rows before the add, it is 3.
        int ndx = this._rows.size() - 1;
        fireTableRowsInserted(ndx, ndx);
    }

    /** Get the row-sorter for this model, that is capable of sorting by any propertytypes */
    @SuppressWarnings("unchecked")
    public TableRowSorter<BeanPropTableModel<TRow>> getRowSorter() {
        // Built once on first call and cached.
        if (this._rowSorter == null) {
            this._rowSorter = new TableRowSorter<BeanPropTableModel<TRow>>(this);
            // Casts cell values to Comparable, so every column's values must be mutually
            // comparable or sorting throws ClassCastException.
            Comparator<Comparable<Object>> comparator = new Comparator<Comparable<Object>>() {
                /** {@inheritDoc} */
                public int compare(Comparable<Object> o1, Comparable<Object> o2) {
                    return o1.compareTo(o2);
                }};
            for (int i = 0; i < _columns.size(); ++i) {
                this._rowSorter.setComparator(i, comparator);
            }
        }
        return this._rowSorter;
    }

    /** Create a model for the given row class, with a column for every property. */
    public static <T> BeanPropTableModel<T> create(Class<T> rowClass){
        return new BeanPropTableModel<T>(rowClass, true);
    }

}
