package com.valraria.client.scanning;

import com.valraria.util.TiffFileFilter;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * This is an image source that allows the user to select multiple TIFF files.
 */
public class TiffChooserImageSource extends TiffImageSource {
	/**
	 * Constructor for Tiff image source.  duplex will be false.
	 */
	public TiffChooserImageSource() {
		// The path is null because files come from the chooser in startImport, which never reads
		// `_tiff`.
		super(null, false);
	}
	
	/**
	 * @param duplex true if the scanner did both sides of each page.
	 */
	public TiffChooserImageSource(boolean duplex) {
		super(null, duplex);
	}
	
	/**
	 * @param duplex true if the scanner did both sides of each page.
	 */
	public void setDuplex(boolean duplex) {
		_duplex = duplex;
	}

    public void startImport(ImageSourceCallback imageSourceCallback) {
        _imageSourceCallback = imageSourceCallback; 
    	JFileChooser chooser = new JFileChooser(); 
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new TiffFileFilter());
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Cancelling does nothing: onImageProcessingStarted is not called and no callbacks fire.
        // Each chosen file is split in chooser order, never flagged as an original PDF.
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null)) {
            _importProcessor.onImageProcessingStarted();
            for (File file : chooser.getSelectedFiles()) {
            	tiffSplitFile(new net.model3.newfile.File(file), false);
            }
        }
    }


}
