/*
 * Makes a Swing file chooser show folders and files ending in .tif or .tiff. Names are lower-cased
 * first, so "PAGE.TIF" matches too.
 */
package com.valraria.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** File chooser filter: folders and TIFF files. */
public class TiffFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		String name = f.getName().toLowerCase();
		return f.isDirectory() || name.endsWith(".tif") || name.endsWith(".tiff");
	}

	@Override
	public String getDescription() {
		return "TIFF images (*.tif, *.tiff)";
	}
}
