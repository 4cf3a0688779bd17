// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/** A rounded rectangle line of the given colour, line width and corner radius; it takes the line width on every side. */
public class CurvedBorder implements Border {

	private final Color _color;
	private final int _width;
	private final int _radius;

	public CurvedBorder(Color color, int width, int radius) {
		_color = color;
		_width = width;
		_radius = radius;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(_color);
		g2.setStroke(new BasicStroke(_width));
		// The stroke is centred on the path, so the path runs half a line width inside the edge.
		float half = _width / 2f;
		g2.draw(new RoundRectangle2D.Float(x + half, y + half, width - _width, height - _width, _radius, _radius));
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(_width, _width, _width, _width);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
