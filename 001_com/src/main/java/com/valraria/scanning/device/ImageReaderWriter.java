/*
 * Converts page images to and from TIFF through ImageIO. saveImage encodes with getImageBytes and
 * writes the whole byte array at once. Failures surface only as unchecked exceptions.
 */
package com.valraria.scanning.device;

import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import net.model3.guice.DependencyInjector;
import net.model3.newfile.File;

/**
 * Reads and writes page images as TIFF, the format of the whole import pipeline.
 */
@Singleton
public class ImageReaderWriter {

	/** The process-wide instance, for code that is not built by Guice. */
	public static final Provider<ImageReaderWriter> instance = () -> DependencyInjector.getInstance(ImageReaderWriter.class);

	static final String FORMAT = "tiff";

	public void saveImage(BufferedImage image, File file) {
		file.write(getImageBytes(image));
	}

	public byte[] getImageBytes(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false rather than throwing when no installed writer handles
			// this image type in TIFF, so that case is turned into an exception.
			if (!ImageIO.write(image, FORMAT, out)) {
				throw new IllegalArgumentException("no TIFF writer for image type " + image.getType());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public BufferedImage loadImage(File file) {
		try {
			BufferedImage image = ImageIO.read(file.asFile());
			// ImageIO.read returns null for a file that no installed reader recognises.
			if (image == null) {
				throw new IOException("not a readable image: " + file.getCanonicalPath());
			}
			return image;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
