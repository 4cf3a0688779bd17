/*
 * Base class for scanner-backed image sources. It holds the settings a scan uses: paper size
 * (Legal by default), feeder (Flatbed by default) and whether to show the driver's options dialog,
 * plus the import processor to report to.
 */
package com.valraria.client.scanning;

import com.valraria.scanning.device.Feeder;
import com.valraria.scanning.device.PaperSize;

public abstract class ScannedImageSource implements ImageSource {
	PaperSize _paperSize = PaperSize.Legal;
	Feeder _feeder = Feeder.Flatbed;
	boolean _showOptionsDialog = false;
	/**
	 * Must be set before startImport, since JTwainImageSource calls it as soon as an import
	 * begins.
	 */
	ImportProcessor _importProcessor;

	public abstract String getName();

	@Override
	public abstract void startImport(ImageSourceCallback callback);

	public PaperSize getPaperSize() {
		return _paperSize;
	}

	public void setPaperSize(PaperSize value) {
		_paperSize = value;
	}

	public Feeder getFeeder() {
		return _feeder;
	}

	public void setFeeder(Feeder value) {
		_feeder = value;
	}

	public boolean getShowOptionsDialog() {
		return _showOptionsDialog;
	}

	public void setShowOptionsDialog(boolean value) {
		_showOptionsDialog = value;
	}

	public ImportProcessor getImportProcessor() {
		return _importProcessor;
	}

	@Override
	public void setImportProcessor(ImportProcessor importProcessor) {
		_importProcessor = importProcessor;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
