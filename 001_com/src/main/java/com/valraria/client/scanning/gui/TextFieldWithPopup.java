/*
 * A text field that paints a down-arrow icon at its right edge and calls a pluggable PopperUpper
 * when the mouse is pressed over the icon region or double-clicked anywhere in the field. Mouse
 * listeners compare the x position with iconRegionStartX to switch between the normal and hover
 * icons and between the default and text cursors. getText always returns upper case, and resetForm
 * clears the text. Until setPopperUpper is called, the popup call does nothing.
 */
package com.valraria.client.scanning.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import net.model3x.swing.M3Panel;
import net.model3x.swing.domviewer.ComponentTreeModelBuilder;

/** 
 *  A TextField with a button to display a popup, such as a combobox. 
 *  */


public class TextFieldWithPopup extends JTextField implements ResettableForm {

	public static void main(String[] args) throws Exception {
		System.setProperty("app.name", "TextFieldWithPopup");
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		JFrame frame = new JFrame();
		M3Panel panel = new M3Panel();
		panel.add(new TextFieldWithPopup(20), "wrap");
		panel.add(new TextFieldWithPopup(20), "wrap");
		panel.add(new TextFieldWithPopup(20), "wrap");
		frame.add(panel);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
		ComponentTreeModelBuilder.registerHotkey();
		ComponentTreeModelBuilder.addFrameMenus();
	}

	private static final long serialVersionUID = 1L;
	private static ImageIcon _downArrow;
	private static ImageIcon _downArrowHover;

	static {
		// Both images must be on the context class path; if either is missing, its URL is null and
		// ImageIcon fails during class initialization.
		URL downArrowUrl = Thread.currentThread().getContextClassLoader().getResource("dd-arrow.png");
		_downArrow = new ImageIcon(downArrowUrl);
		URL downArrowHoverUrl = Thread.currentThread().getContextClassLoader().getResource("dd-arrow-hover.png");
		_downArrowHover = new ImageIcon(downArrowHoverUrl);
	}


	ImageIcon _icon = _downArrow;
	/**
	 * A negative inset moves the icon right. For a width of 200 and an icon width of 10, iconX is
	 * 200 - 10 + 2 = 192 and iconRegionStartX is 192 + 2 = 194.
	 */
	int _iconInsetX = -2;

	public static interface PopperUpper {

		public void showPopup(TextFieldWithPopup textField);

	}

	private PopperUpper _popperUpper = new PopperUpper() {

		@Override
		public void showPopup(TextFieldWithPopup textField) {
			// do nothing
		}};


	public TextFieldWithPopup(int columns) {
		this();
		setColumns(columns);
	}

	public TextFieldWithPopup() {
		setBackground(Color.white);
		addMouseListener(new MouseAdapter(){

			@Override
			public void mouseEntered(MouseEvent e) {
				updateIcon(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				changeIcon(_downArrow);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A double-click over the icon calls showPopup on each press and again on the
				// second click.
				if (overIcon(e)) {
					showPopup();
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					showPopup();
				}
			}

		});
		addMouseMotionListener(new MouseAdapter(){

			@Override
			public void mouseMoved(MouseEvent e) {
				updateIcon(e);
			}

		});
	}

	boolean overIcon(MouseEvent e) {
		return e.getX() >= iconRegionStartX();
	}

	void updateIcon(MouseEvent e) {
		if (overIcon(e)) {
			setCursor(Cursor.getDefaultCursor());
			changeIcon(_downArrowHover);
		}
		else {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			changeIcon(_downArrow);
		}
	}

	/**
	 * Repaints only when the icon actually changes, so mouse moves within one region do not
	 * repaint.
	 */
	void changeIcon(ImageIcon icon) {
		if (icon != _icon) {
			_icon = icon;
			repaint();
		}
	}

	public JTextField getTextField() {
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Centers the icon vertically: a height of 24 and an icon height of 8 give y = 12 - 4 = 8.
		// The icon is drawn after super.paint, so it sits on top of the text and border.
		int y = getHeight()/2 - _icon.getIconHeight()/2;
		g.drawImage(_icon.getImage(), iconX(), y, null);
	}

	int iconX() {
		// Uses the normal icon's width for both icons.
		return getWidth() - _downArrow.getIconWidth() - _iconInsetX;
	}

	int iconRegionStartX() {
		return iconX() - _iconInsetX;
	}

	void showPopup() {
		_popperUpper.showPopup(this);
	}

	/**
	 * Places the two sizes side by side with a 2-pixel gap: 100x20 and 16x24 give 118x24.
	 */
	Dimension addDimensions(Dimension first, Dimension second) {
		Dimension sum = new Dimension();
		sum.width = first.width + second.width + 2;
		sum.height = Math.max(first.height, second.height);
		return sum;
	}

	@Override
	public void resetForm() {
		setText("");
	}

	@Override
	public String getText() {
		// Every caller of getText gets the contents in upper case; the stored text keeps the case
		// it was typed in.
		return super.getText().toUpperCase();
	}


	public void setPopperUpper(PopperUpper popperUpper) {
		_popperUpper = popperUpper;
	}


}
