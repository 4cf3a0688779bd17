package com.valraria.core.scanning.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import net.model3.imaging.Size;

/**
 * Rotates and scales what a subclass loads, and draws a placeholder page when it loads nothing.
 */
abstract class AbstractImageProxy implements ImageProxy {

	/** The placeholder has the shape of a letter page. */
	static final Dimension PAGE = new Dimension(850, 1100);

	/** The image at full resolution, unrotated, or null while it is unavailable. */
	protected abstract BufferedImage loadImage();

	/** The text of the placeholder page. */
	protected String getPlaceholderText() {
		return "No image";
	}

	@Override
	public BufferedImage getImage(Size size) {
		return getImage(size, getRotation());
	}

	@Override
	public BufferedImage getImage(Size size, int rotation) {
		BufferedImage image = loadImage();
		if (image == null) {
			return createPlaceholder(size == null ? PAGE : fit(PAGE.width, PAGE.height, size));
		}
		image = rotate(image, rotation);
		if (size == null) {
			return image;
		}
		Dimension fitted = fit(image.getWidth(), image.getHeight(), size);
		// Area averaging keeps the text of bitonal scans readable when they shrink.
		return draw(image.getScaledInstance(fitted.width, fitted.height, Image.SCALE_AREA_AVERAGING), fitted, null);
	}

	@Override
	public int getRotation() {
		return 0;
	}

	@Override
	public boolean visible() {
		return true;
	}

	/** The largest size inside the given one with the aspect ratio of width x height. */
	static Dimension fit(int width, int height, Size size) {
		double scale = Math.min((double) size.getWidth() / width, (double) size.getHeight() / height);
		return new Dimension(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)));
	}

	static BufferedImage rotate(BufferedImage image, int rotation) {
		int quarters = Math.floorMod(rotation / 90, 4);
		if (quarters == 0) {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		Dimension size = quarters == 2 ? new Dimension(width, height) : new Dimension(height, width);
		AffineTransform transform = new AffineTransform();
		transform.translate(size.width / 2.0, size.height / 2.0);
		transform.quadrantRotate(quarters);
		transform.translate(-width / 2.0, -height / 2.0);
		return draw(image, size, transform);
	}

	static BufferedImage draw(Image image, Dimension size, AffineTransform transform) {
		BufferedImage result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, transform == null ? new AffineTransform() : transform, null);
		g.dispose();
		return result;
	}

	BufferedImage createPlaceholder(Dimension size) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(Color.DARK_GRAY);
		g.setFont(g.getFont().deriveFont(Math.max(8f, size.width / 12f)));
		FontMetrics metrics = g.getFontMetrics();
		String text = getPlaceholderText();
		g.drawString(text, (size.width - metrics.stringWidth(text)) / 2, size.height / 2);
		g.dispose();
		return image;
	}
}
