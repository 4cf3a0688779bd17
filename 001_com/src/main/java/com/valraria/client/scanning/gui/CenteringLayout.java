package com.valraria.client.scanning.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JFrame;

/** A layout manager that lays out the one and only child in the container to be centered. */
public class CenteringLayout implements LayoutManager {

    /** {@inheritDoc} */
    @Override
	public void addLayoutComponent(String name, Component comp) {/*ignore*/}

    /**
     * Centre the component in the container.
     * {@inheritDoc}
     */
    @Override
	public void layoutContainer(Container parent) {
        // Requires at least one child and throws on an empty container. Only child 0 is laid out;
        // others are ignored.
        Component comp = parent.getComponent(0);
        Dimension size = parent.getSize();
        Dimension pref = comp.getPreferredSize();
        comp.setSize(pref);
        // Parent 400x300 with preferred 100x40 gives (150,130). A larger child gets negative
        // offsets and overflows on all sides.
        comp.setLocation((size.width-pref.width)/2, (size.height-pref.height)/2);
    }

    /** {@inheritDoc} */
    @Override
	public Dimension minimumLayoutSize(Container parent) {
        // Parent insets are not added.
        return parent.getComponent(0).getMinimumSize();
    }

    /** {@inheritDoc} */
    @Override
	public Dimension preferredLayoutSize(Container parent) {
        return parent.getComponent(0).getPreferredSize();
    }

    /** {@inheritDoc} */
    @Override
	public void removeLayoutComponent(Component comp) {/*ignore*/}

    /** Show a test GUI that uses this layout manager. */
    public static void main(String[] args) {

        JFrame frame = new JFrame();
        frame.setLayout(new CenteringLayout());
        frame.add(new JButton("hello"));
        frame.setSize(400, 300);
        frame.setVisible(true);
    }

}
