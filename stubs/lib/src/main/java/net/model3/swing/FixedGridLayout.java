// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the children out in rows of equal cells (the largest preferred size of any child), as many
 * per row as fit in the maximum width, so the preferred height covers all rows.
 */
public class FixedGridLayout implements LayoutManager {

	/** Width the rows wrap at; 0 or less gives one cell per row. */
	private int _maximumWidth;

	public int getMaximumWidth() {
		return _maximumWidth;
	}

	public void setMaximumWidth(int maximumWidth) {
		_maximumWidth = maximumWidth;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			Dimension cell = cellSize(parent);
			int count = parent.getComponentCount();
			int columns = columns(parent, cell);
			int rows = (count + columns - 1) / columns;
			return new Dimension(insets.left + insets.right + Math.min(count, columns) * cell.width,
					insets.top + insets.bottom + rows * cell.height);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			Dimension cell = cellSize(parent);
			int columns = columns(parent, cell);
			for (int i = 0; i < parent.getComponentCount(); i++) {
				parent.getComponent(i).setBounds(insets.left + (i % columns) * cell.width,
						insets.top + (i / columns) * cell.height, cell.width, cell.height);
			}
		}
	}

	private Dimension cellSize(Container parent) {
		Dimension cell = new Dimension();
		for (Component c : parent.getComponents()) {
			Dimension d = c.getPreferredSize();
			cell.width = Math.max(cell.width, d.width);
			cell.height = Math.max(cell.height, d.height);
		}
		return cell;
	}

	private int columns(Container parent, Dimension cell) {
		Insets insets = parent.getInsets();
		if (cell.width == 0) {
			return 1;
		}
		return Math.max(1, (_maximumWidth - insets.left - insets.right) / cell.width);
	}
}
