package com.valraria.core.scanning.gui;

import java.awt.image.BufferedImage;

import net.model3.imaging.Size;

/**
 * An image that the thumbnails and the image viewer show, loaded on demand from wherever it lives.
 */
public interface ImageProxy {

	/**
	 * The image with its stored rotation, scaled to fit the size. Never null: a placeholder stands
	 * in while the image is unavailable.
	 */
	BufferedImage getImage(Size size);

	/**
	 * The image turned clockwise by rotation degrees (a multiple of 90), scaled to fit the size, or
	 * at full resolution when the size is null. Never null.
	 */
	BufferedImage getImage(Size size, int rotation);

	/** The rotation stored for the image, in degrees clockwise. */
	int getRotation();

	String getCaption();

	String getQualifiedName();

	boolean visible();

	/** The bean the image belongs to. */
	Object getReferent();
}
