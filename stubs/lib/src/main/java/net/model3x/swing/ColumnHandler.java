// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

/** One column of a BeanTableModel: its header, value class and the value it shows for a row bean. */
public interface ColumnHandler<T> {

	String getName();

	Class<?> getColumnClass();

	Object getColumnValue(T rowBean, int rowIndex);

	boolean isEditable();

	/** The preferred width in characters, or null to keep the table's default. */
	Integer getPreferredWidth();

	void setPreferredWidth(int characters);
}
