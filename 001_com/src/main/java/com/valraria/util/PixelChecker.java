package com.valraria.util;

import com.google.inject.Singleton;

import java.awt.image.BufferedImage;

/**
 * Blank-page detection for scanned separator sheets.
 */
@Singleton
public class PixelChecker {

	/** Share of the width and of the height skipped on each side (punch holes, scanner edges). */
	static final double MARGIN = 0.05;
	/** A pixel darker than this grey level (0-255) counts as ink. */
	static final int DARK_LEVEL = 128;
	/** A page is blank when at most this share of its inner pixels is ink (scanner speckle). */
	static final double MAX_DARK_SHARE = 0.001;

	public boolean isImageBlank(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int left = (int) (width * MARGIN);
		int top = (int) (height * MARGIN);
		int innerWidth = width - 2 * left;
		int innerHeight = height - 2 * top;
		long allowed = (long) (innerWidth * (long) innerHeight * MAX_DARK_SHARE);
		long dark = 0;
		int[] row = new int[innerWidth];
		for (int y = top; y < top + innerHeight; y++) {
			image.getRGB(left, y, innerWidth, 1, row, 0, innerWidth);
			for (int rgb : row) {
				int grey = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
				if (grey < DARK_LEVEL && ++dark > allowed) {
					return false;
				}
			}
		}
		return true;
	}
}
