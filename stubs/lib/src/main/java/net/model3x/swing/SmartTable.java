// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import net.java.dev.properties.container.BeanContainer;
import net.java.dev.properties.container.IPropertyContext;

/** A JTable over a BeanTableModel, sorted and filtered through the model's row sorter. */
public class SmartTable<T> extends JTable {

	private static final long serialVersionUID = 1L;

	/** A table with a column for every property of the bean class. */
	public static <T> SmartTable<T> create(Class<T> beanClass) {
		BeanTableModel<T> model = new BeanTableModel<T>();
		for (IPropertyContext context : BeanContainer.get().getContext(beanClass).getProperties()) {
			model.addColumn(context);
		}
		return new SmartTable<T>(beanClass, model);
	}

	public SmartTable(Class<T> beanClass, BeanTableModel<T> model) {
		super(model);
		setRowSorter(model.getRowSorter());
	}

	@SuppressWarnings("unchecked")
	@Override
	public BeanTableModel<T> getModel() {
		return (BeanTableModel<T>) super.getModel();
	}

	/** After the columns change, they get the handlers' preferred widths again. */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			getModel().setPreferredWidths(getColumnModel());
		}
	}

	/** May be called from any thread; the rows reach the model on the EDT. */
	public void setRows(final List<T> rows) {
		if (SwingUtilities.isEventDispatchThread()) {
			getModel().setRows(rows);
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					getModel().setRows(rows);
				}
			});
		}
	}

	/** The listener gets the row bean the user double-clicks or presses Enter on. */
	public void addSimpleSelectionListener(final BeanListener<T> listener) {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					select(listener, rowAtPoint(e.getPoint()));
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Consumed, so the table does not also move to the next row.
					e.consume();
					select(listener, getSelectedRow());
				}
			}
		});
	}

	private void select(BeanListener<T> listener, int viewRow) {
		if (viewRow >= 0) {
			listener.beanEvent(getModel().getRow(convertRowIndexToModel(viewRow)));
		}
	}
}
