/*
 * Shows an animated hourglass label that follows the mouse in place of the cursor while busy.
 * setBusyCursor shows the label and gives the content pane's components a blank cursor, and
 * setDefaultCursor reverses both. Mouse-motion events must be fed to processMouseMotionEvent,
 * because the first one finds the root pane and adds the label. Until that happens, setCursor
 * changes nothing.
 */
package com.valraria.client.scanning.gui;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.model3.lang.Visitor;
import net.model3.logging.LoggerHelper;
import net.model3.swing.GuiHelper;

public class BusyCursorHelper {

	final Cursor _blankCursor;
	final JLabel _ahsHourglass;
	JRootPane _rootPane;

	public BusyCursorHelper() {


		// this will serve to hide the normal mouse cursor.
		BufferedImage bufferedImage = new BufferedImage(32, 32, BufferedImage.TYPE_4BYTE_ABGR); 
		// A fresh ABGR image is fully transparent, so this cursor draws nothing.
		_blankCursor =  Toolkit.getDefaultToolkit().createCustomCursor(bufferedImage, new Point(0, 0), "blank");

		
		_ahsHourglass = new JLabel() {
			private static final long serialVersionUID = 1L;

			public boolean contains(int x, int y) {
				//returning false allows events to pass through this component.
				return false;
			};
		};
		_ahsHourglass.setIcon(new ImageIcon(getClass().getClassLoader().getResource("ahs-hourglass.gif")));
		// The layered pane has no layout manager, so the label must be given its size here.
		_ahsHourglass.setSize(_ahsHourglass.getPreferredSize());
		_ahsHourglass.setVisible(false);
	}

	public void setBusyCursor() {
		LoggerHelper.getLogger().debug("setBusyCursor()");
		_ahsHourglass.setVisible(true);
		setCursor(_blankCursor);
	}

	protected void setCursor( final Cursor cursor ) {
		if ( _rootPane != null ) {
			// Each descendant is set, since a child that has its own cursor would show that cursor
			// instead of its parent's.
			GuiHelper.visitComponentAndDescendants(_rootPane.getContentPane(), new Visitor<JComponent>() {
				public void visit( JComponent c ) {
					c.setCursor(cursor);
				}
			});
		}
	}

	public void setDefaultCursor() {
		LoggerHelper.getLogger().debug("setDefaultCursor()");
		_ahsHourglass.setVisible(false);
		setCursor(Cursor.getDefaultCursor());
	}

	public void processMouseMotionEvent(MouseEvent e) {
		if (_rootPane == null) {
			_rootPane = SwingUtilities.getRootPane(e.getComponent());
			_rootPane.getLayeredPane().add(_ahsHourglass, JLayeredPane.DRAG_LAYER);
		}

		// small offset from the cursor position
		int offset = -2;

		// get the location where we are to put this in the layered pane
		Point p = _rootPane.getLayeredPane().getLocationOnScreen();
		// Converts screen coordinates to layered-pane coordinates; for example, a pane at (100,50)
		// and a mouse at (300,200) place the label at (198,148).
		Point m = e.getLocationOnScreen();
		
		// move the label
		_ahsHourglass.setLocation(m.x - p.x + offset, m.y - p.y + offset);
		_ahsHourglass.repaint();
		
	}

}
