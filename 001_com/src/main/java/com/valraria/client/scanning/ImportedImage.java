/*
 * Message passed between import steps for one image or original document. It carries the content
 * and the indexing flags: valid, start of a new patient file and blank check. It also holds the
 * patient file and scanned image that later steps attach. Pages keep a link to their original and
 * their page number within it, and setScannedImage copies these onto the stored record.
 */
package com.valraria.client.scanning;

import com.valraria.corp.PatientFile;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;

import net.model3.lang.StringX;

public class ImportedImage extends QueueMessage
{
	int _id;
	/**
	 * Defaults: valid, no new patient file, and the blank check on, until a step or indexer
	 * changes them.
	 */
	boolean _validImage = true;
	boolean _startNewPatientFile = false;
	boolean _doBlankImageCheck = true;
	ImageData _imageData;
	PatientFile _patientFile;
	ScannedImage _scannedImage;
	ImportedImage _originalDocument;
    int _pageNumberInOriginal;

	public boolean isDoBlankImageCheck() { return _doBlankImageCheck; }

	public void setDoBlankImageCheck(boolean doBlankImageCheck) { _doBlankImageCheck = doBlankImageCheck; }

	public int getId() { return _id; }

	/**
	 * Derived from the content type, not from a flag.
	 */
	public boolean isOriginalDocument() { return _imageData instanceof ImageData.OriginalDocumentData; }

    public void setOriginalDocument(ImportedImage image) {
        _originalDocument = image;
    }

    public ImportedImage getOriginalDocument() {
        return _originalDocument;
    }

	public boolean isValidImage()
	{
		return _validImage;
	}

	public void setValidImage(boolean validImage)
	{
		_validImage = validImage;
	}

	public boolean getStartNewPatientFile()
	{
		return _startNewPatientFile;
	}

	public void setStartNewPatientFile(boolean startNewPatientFile)
	{
		_startNewPatientFile = startNewPatientFile;
	}

	public ImageData getImageData()
	{
		return _imageData;
	}

	public void setImageData(ImageData imageData)
	{
		_imageData = imageData;
	}

	public PatientFile getPatientFile()
	{
		return _patientFile;
	}

	public void setPatientFile(PatientFile patientFile)
	{
		_patientFile = patientFile;
	}

	@Override
	public String toString()
	{
		return "ImportedImage("
		 + " id = " + _id
		 + ", validImage = " + _validImage
		 + ", startNewPatientFile = " + _startNewPatientFile
		 + ", patientFile = " + _patientFile
		 + ", scannedImage = " + _scannedImage
		 + ", imageData = " + _imageData
		 + ")";
	}

    public void setScannedImage(ScannedImage image) {
        _scannedImage = image;
        // Originals are stored hidden; pages are stored active.
        if (isOriginalDocument()) {
            image.setIsOriginalDocument(true);
            image.setStatus(Status.Hidden);
        }else {
            image.setStatus(Status.Active);
            if (getOriginalDocument() != null) {
                // Needs the original's scanned image set first, which the original-first send
                // order allows; a page whose original has none throws here.
                image.setOriginalDocument(getOriginalDocument().getScannedImage().getId());
                image.setPageNumberInOriginal(getPageNumberInOriginal());
            }
        }

        // The extension is copied only when not blank; image data must be set before this call.
        if (StringX.isNotBlank(getImageData().getFileExtension())) {

            image.setFileExtension(getImageData().getFileExtension());
        }
    }

	public ScannedImage getScannedImage()
	{
		return _scannedImage;
	}

    public int getPageNumberInOriginal()
	{
		return _pageNumberInOriginal;
	}

    public void setPageNumberInOriginal(int pageNumberInOriginal) {
        _pageNumberInOriginal = pageNumberInOriginal;
    }
}
