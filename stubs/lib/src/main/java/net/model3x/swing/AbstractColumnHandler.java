// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

/** A column with a fixed name and class; subclasses give the value of each row. */
public abstract class AbstractColumnHandler<T> implements ColumnHandler<T> {

	private final String _name;
	private final Class<?> _columnClass;
	private Integer _preferredWidth;
	private boolean _editable;

	public AbstractColumnHandler(String name, Class<?> columnClass) {
		this(name, null, columnClass);
	}

	/** @param preferredWidth in characters, or null */
	public AbstractColumnHandler(String name, Integer preferredWidth, Class<?> columnClass) {
		_name = name;
		_preferredWidth = preferredWidth;
		_columnClass = columnClass;
	}

	@Override
	public abstract Object getColumnValue(T rowBean, int rowIndex);

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Class<?> getColumnClass() {
		return _columnClass;
	}

	@Override
	public boolean isEditable() {
		return _editable;
	}

	public void setEditable(boolean editable) {
		_editable = editable;
	}

	@Override
	public Integer getPreferredWidth() {
		return _preferredWidth;
	}

	@Override
	public void setPreferredWidth(int characters) {
		_preferredWidth = characters;
	}
}
