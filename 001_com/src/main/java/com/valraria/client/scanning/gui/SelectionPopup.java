/*
 * Shows beans from a shared BeanTableModel in a table in its own frame, with a search field that
 * filters that model. Callers add columns and may set a selection listener and a size before
 * calling show(). Each show() builds a new frame and table over the same model, so the rows and
 * columns carry over between shows. The frame is named after stateName and attached to
 * FrameStateMarshaller.
 */
package com.valraria.client.scanning.gui;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.java.dev.properties.RProperty;
import net.java.dev.properties.container.IPropertyContext;
import net.miginfocom.swing.MigLayout;
import net.model3.guice.DependencyInjector;
import net.model3.imaging.Size;
import net.model3x.swing.BeanListener;
import net.model3x.swing.BeanTableModel;
import net.model3x.swing.ColumnHandler;
import net.model3x.swing.SmartTable;
import net.model3x.swing.uistate.FrameStateMarshaller;

public class SelectionPopup<T> {

	private BeanTableModel<T> _model = new BeanTableModel<T>();
	private JFrame _frame;
	private String _title;
	private Size _size;
	private String _stateName;
	private Class<T> _clazz;
	private BeanListener<T> _beanListener;

	/**
	 * The cast is unchecked: clazz must be T's class, and it is handed to SmartTable.
	 */
	@SuppressWarnings("unchecked")
	public SelectionPopup(String title, String stateName, Class<?> clazz) {
		_title = title;
		_stateName = stateName;
		_clazz = (Class<T>) clazz;
	}

	public void addColumn(ColumnHandler<T> handler) {
		_model.addColumn(handler);
	}

	public void addColumn(IPropertyContext context) {
		_model.addColumn(context);
	}

	public void addColumn(RProperty<?> property) {
		_model.addColumn(property);
	}

	public BeanTableModel<T> getModel() {
		return _model;
	}

	/**
	 * Disposes the frame; show() builds a new one.
	 */
	public void close() {
		if (_frame != null) {
			_frame.dispose();
		}
	}

	/**
	 * The listener and size are read only here, so they must be set before show() to take effect.
	 * With no size, the frame is packed to its preferred size.
	 */
	public void show() {
		SmartTable table = new SmartTable(_clazz, _model);
		_frame = new JFrame(_title);
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_frame.setLayout(new MigLayout("fill", "[]rel[grow,fill]"));
		_frame.add(new JLabel("Search:"));
		_frame.add(new RegexFilterTextfield(_model), "wrap, growx");
		_frame.add(new JScrollPane(table), "grow, spanx 2, wrap");
		table.setName("dataTable");
		if (_beanListener != null) {
			table.addSimpleSelectionListener(_beanListener);
		}
		if (getSize() != null) {
			_frame.setSize(getSize().asDimension());
		} else {
			_frame.pack();
		}
		_frame.setName(_stateName);
		DependencyInjector.getInstance(FrameStateMarshaller.class).attach(
				_frame);
		_frame.setVisible(true);
	}

	public void setSelectionListener(BeanListener<T> listener) {
		_beanListener = listener;
	}

	public void setSize(Size size) {
		_size = size;

	}

	public Size getSize() {
		return _size;
	}
}
