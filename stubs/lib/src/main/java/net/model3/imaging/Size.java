// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.imaging;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/** A width and height in pixels. */
public class Size {
	final int _width;
	final int _height;

	public Size(int width, int height) {
		_width = width;
		_height = height;
	}

	public Size(BufferedImage image) {
		this(image.getWidth(), image.getHeight());
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	/**
	 * The largest size inside this one with the aspect ratio of other. Unless enlarge is true, it
	 * is never larger than other.
	 */
	public Size createAspected(Size other, boolean enlarge) {
		double scale = Math.min((double) _width / other._width, (double) _height / other._height);
		if (!enlarge && scale > 1)
			scale = 1;
		return new Size((int) Math.round(other._width * scale), (int) Math.round(other._height * scale));
	}

	/** How many times larger this size is than other (0.5 for half its width). */
	public double calculateScale(Size other) {
		return (double) _width / other._width;
	}

	public Dimension asDimension() {
		return new Dimension(_width, _height);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Size && ((Size) o)._width == _width && ((Size) o)._height == _height;
	}

	@Override
	public int hashCode() {
		return _width * 31 + _height;
	}
}
