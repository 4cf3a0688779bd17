/*
 * Makes a Swing file chooser show folders, for navigation, and files ending in .pdf in any letter
 * case.
 */
package com.valraria.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** File chooser filter: folders and PDF files. */
public class PdfFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
	}

	@Override
	public String getDescription() {
		return "PDF documents (*.pdf)";
	}
}
