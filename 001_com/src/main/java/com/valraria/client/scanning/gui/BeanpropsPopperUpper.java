/*
 * Base for text-field popups. showPopup builds a SelectionPopup titled after the generic type and
 * adds the subclass's columns. It fills the popup from possibleValues, and on a selection it
 * passes the row to rowSelected and then closes the popup. Subclasses supply the columns, the rows
 * and what a selection does.
 */
package com.valraria.client.scanning.gui;

import java.util.List;

import net.java.dev.properties.container.IPropertyContext;
import net.model3.imaging.Size;
import net.model3.lang.ClassX;
import net.model3x.swing.BeanListener;

/** Popup a SelectionPopup with all possibleValues. */
public abstract class BeanpropsPopperUpper<T> implements TextFieldWithPopup.PopperUpper {
    
    /** The type that was passed to the generic parameter of the constructor. */
    protected Class<T> getType(){
        return ClassX.getParameterizedType(getClass(),0);
    }
    protected abstract List<IPropertyContext> columns();
    protected abstract void rowSelected(T row, TextFieldWithPopup txt);
    /** Initialize from all possible values */
    protected abstract List<T> possibleValues();

    @Override
	public void showPopup(final TextFieldWithPopup txt) {

        final SelectionPopup<T> popup = new SelectionPopup<T>("Select " + ClassX.getShortName(getType()), getType() + "-popup", getType());

        for (IPropertyContext pc :  columns()) {
            popup.addColumn(pc);
            
        }

        popup.setSelectionListener(new BeanListener<T>() {

            @Override
			public void beanEvent(T row) {
                rowSelected(row, txt);
                popup.close();
            }});

        // possibleValues is called again on every showPopup. The model keeps the returned list
        // itself rather than a copy.
        popup.getModel().setRows(possibleValues());


        popup.setSize(new Size(600,500));
        popup.show();
    }
}
