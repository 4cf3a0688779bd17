/*
 * First step of the import pipeline, turning callbacks from an ImageSource into ImportedImage
 * messages sent downstream. runImpl hands the source a callback and blocks in startImport.
 * Meanwhile each original document and page becomes a message. An original is remembered so that
 * pages following it are linked to it and numbered from 1. When startImport returns, a success
 * termination follows the images.
 */
package com.valraria.client.scanning;

import javax.swing.JOptionPane;

public class ImageSourceStep extends ImportStep
{
    /**
     * Source whose startImport drives this whole step.
     */
    final ImageSource _imageSource;

    final boolean _acceptSingleImageOnly;
    boolean alreadyProcessedAnImage = false;  // Track if we've processed one image when _acceptSingleImageOnly is true

    /**
     * Current original document and the last page number given out under it; both are cleared by
     * resetOriginalDocument.
     */
    ImportedImage _originalDocument;
    int _pageNumberInOriginal;

    /**
     * Left empty because runImpl is overridden and this step never reads an incoming queue.
     */
    @Override
    public void processImage(ImportedImage image)
    {
    }

    /**
     * Routes the source's calls into this step's own methods.
     */
    ImageSourceCallback _imageSourceCallback = new ImageSourceCallback() {

        @Override
        public void newImage(ImageData imageData, boolean isDoBlankImageCheck) {
            ImageSourceStep.this.newImage(imageData,isDoBlankImageCheck);
        }

        @Override
        public void newOriginalDocument(ImageData.OriginalDocumentData imageData, boolean isDoBlankImageCheck) {
            ImageSourceStep.this.newOriginalDocument(imageData,isDoBlankImageCheck);
        }

        @Override
        public void resetOriginalDocument() {
            ImageSourceStep.this.resetOriginalDocument();
        }
    };

    public ImageSourceStep(ImageSource imageSource)
    {
        this(imageSource, false);
    }

    public ImageSourceStep(ImageSource imageSource, boolean acceptSingleImageOnly)
    {
        _imageSource = imageSource;
        _acceptSingleImageOnly = acceptSingleImageOnly;
    }

    /**
     * Replaces the base receive loop: this step produces messages instead of consuming them.
     */
    @Override
    void runImpl() {
        try {
            logger.debug("starting");
            _imageSource.startImport(_imageSourceCallback);
            logger.debug("terminating naturally running = " + true);
            // Sent only after startImport returns, so it reaches the next step after every image.
            send(new TerminateProcessingMessage(ImportProcessor.Status.Success));
        } catch(TiffSplitException e)
        {
            // The TIFF error is shown to the user in a dialog before the step ends through the
            // normal fatal-error path.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Tiff Error", JOptionPane.ERROR_MESSAGE);
            processFatalError(e);
        } catch (Throwable t) {
            // Any other failure also ends in processFatalError, which logs it and sends a
            // termination carrying the error downstream.
            processFatalError(null, t);
        }
    }

    // the original document itself is sent on to the next step; following pages refer back to it.
    protected void newOriginalDocument(ImageData imageData, boolean isDoBlankImageCheck) {
        // Only page images set the single-image flag, so an original arriving before the first
        // page is still accepted.
        if (alreadyProcessedAnImage && _acceptSingleImageOnly) {
            logger.debug("error - newSourceImage() received another image but this should only accept a single image, ignoring remaining images");
            return;
        }

        // The original is sent ahead of its pages, so downstream steps handle it before any page
        // that refers back to it.
        _originalDocument = _importProcessor.newImportedImage();
        _originalDocument.setDoBlankImageCheck(isDoBlankImageCheck);
        _originalDocument.setImageData(imageData);
        send(_originalDocument);
    }

    /**
     * Later pages are sent without a link to an original, and numbering restarts at 1 only after
     * this runs.
     */
    void resetOriginalDocument(){
        _originalDocument = null;
        _pageNumberInOriginal = 0;
    }

    void newImage(ImageData imageData, boolean isDoBlankImageCheck) {
        logger.debug("PDF_DEBUG: ImageSourceStep.newImage() called, doBlankImageCheck=" + isDoBlankImageCheck + ", filename=" + imageData.getFileName());
        logger.debug("PDF_DEBUG: alreadyProcessedAnImage=" + alreadyProcessedAnImage + ", _acceptSingleImageOnly=" + _acceptSingleImageOnly);

        if (alreadyProcessedAnImage && _acceptSingleImageOnly) {
            logger.debug("error - newImage() received another image but this should only accept a single image, ignoring remaining images");
            return;
        }
        
        // Mark that we've processed an image if single-image-only mode is enabled
        if (_acceptSingleImageOnly) {
            alreadyProcessedAnImage = true;
        }
        
        // Each page is a fresh message from the processor, with the blank check flag and content
        // given by the source.
        ImportedImage image = _importProcessor.newImportedImage();
        image.setDoBlankImageCheck(isDoBlankImageCheck);
        image.setImageData(imageData);
        // Example: after one original, three pages get numbers 1, 2 and 3, each linked to that
        // original.
        if (_originalDocument != null){
            _pageNumberInOriginal += 1;
            image.setPageNumberInOriginal(_pageNumberInOriginal);
            image.setOriginalDocument(_originalDocument);
            logger.debug("PDF_DEBUG: Set page " + _pageNumberInOriginal + " with original document");
        }
        
        logger.debug("PDF_DEBUG: Sending image to next step");
        send(image);
    }
}
