/*
 * Reads a local image file through ImageReaderWriter on every loadImage call, with no caching; the
 * caption and names come from the title given at construction.
 */
package com.valraria.core.scanning.gui;

import com.valraria.scanning.device.ImageReaderWriter;

import java.awt.image.BufferedImage;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.File;

/**
 * An image in a local file, read again on each request.
 */
public class BufferedImageProxy extends AbstractImageProxy {

	private static final Logger logger = LoggerHelper.getLogger();
	private final File _file;
	private final String _uuid;
	private final String _title;
	private final Object _referent;

	public BufferedImageProxy(File file, String uuid, String title, Object referent) {
		_file = file;
		_uuid = uuid;
		_title = title;
		_referent = referent;
	}

	@Override
	protected BufferedImage loadImage() {
		try {
			return ImageReaderWriter.instance.get().loadImage(_file);
		} catch (RuntimeException e) {
			logger.error("cannot read " + _file, e);
			return null;
		}
	}

	@Override
	public String getCaption() {
		return _title;
	}

	@Override
	public String getQualifiedName() {
		// Title "Intake" with uuid "u1" gives "Intake [u1]".
		return _title + " [" + _uuid + "]";
	}

	@Override
	public Object getReferent() {
		return _referent;
	}
}
