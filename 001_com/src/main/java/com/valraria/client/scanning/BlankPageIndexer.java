package com.valraria.client.scanning;

import com.valraria.util.PixelChecker;
import com.google.inject.Inject;

import java.awt.image.BufferedImage;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * This indexer checks whether an image is a blank page. A blank page is treated as a separator that may start a
 * new patient file; how that is decided depends on whether the source is duplex or single-sided.
 */
public class BlankPageIndexer implements ImageIndexer
{

    private static final Logger logger = LoggerHelper.getLogger(PixelChecker.class);

    @Inject
    PixelChecker _pixelChecker;

    ImportedImage _previousImage = null;
    /**
     * Assumed duplex until start() reads the image source.
     */
    boolean _duplex = true;
    /**
     * True once a non-blank page has been seen since the last separator that started a new patient
     * file.
     */
    boolean _validImageSinceStartNewPatientFile;

    @Inject
    private BlankPageIndexer()
    {
    }

    public void start(IndexingStep step)
    {
        _duplex = step.getImportProcessor().getImageSource().isDuplex();
    }

    @Override
    public void indexImage(ImportedImage image)
    {
        boolean isBlankImage = false;

        logger.debug("PDF_DEBUG: BlankPageIndexer.indexImage() for " + image.getImageData().getFileName());
        logger.debug("PDF_DEBUG: doBlankImageCheck = " + image.isDoBlankImageCheck());

        try
        {
        BufferedImage bufferedImage = image.getImageData().asBufferedImage();
        try
        {
            // With the check disabled, the page counts as valid and non-blank.
            if (image.isDoBlankImageCheck())
            {
                isBlankImage = _pixelChecker.isImageBlank(bufferedImage);
                logger.debug("PDF_DEBUG: Blank page check result: " + isBlankImage);
            }
        }
        finally
        {
            // Frees image resources even when the blank check throws.
            bufferedImage.flush();
        }

        if (isBlankImage)
        {
            boolean startNewPatientFile = startNewPatientFile(image);
            logger.debug("PDF_DEBUG: Blank page detected, startNewPatientFile=" + startNewPatientFile);
            image.setStartNewPatientFile(startNewPatientFile);
            image.setValidImage(false);
        }
        else
        {
            image.setStartNewPatientFile(false);
                image.setValidImage(true);
                logger.debug("PDF_DEBUG: Valid (non-blank) page");
        }
        }
        catch (Exception e)
        {
            // If we can't read or check the image, treat it as an edge case:
            // - Mark it as invalid (not a blank separator page)
            // - Don't trigger a new patient file
            // - Don't hard-fail; continue processing
            logger.error("Error checking if image is blank", e);
            image.setValidImage(false);
            image.setStartNewPatientFile(false);
        }

        // Order matters: a separator clears the flag, and a valid page sets it. A blank page is
        // never valid, so at most one of these applies.
        if (image.getStartNewPatientFile())
            _validImageSinceStartNewPatientFile = false;

        if (image.isValidImage())
            _validImageSinceStartNewPatientFile = true;

        // Kept for the duplex rule, which looks at the page before the current blank.
        _previousImage = image;
    }

    /**
     * If we are about to start a new patient file, is it because of a blank separation page, or is it just start of
     * batch or image import processor process (multiple patient files in a batch).
     * 
     * @return true if a new patient is being started by a blank separation page.
     */
    boolean startNewPatientFile(ImportedImage currentImage)
    {
        // Called only for blank pages. Duplex: valid, blank, blank makes the second blank start a
        // new file, because the first blank is just a back side. Single-sided: valid, blank makes
        // that blank start one. A blank with no valid page since the last separator never does.
        if (_previousImage == null) // new patient files are started at beginning automatically
            return false;
        if (!_duplex && _validImageSinceStartNewPatientFile)
            return true;
        // in the case where there is a user error in that a duplex scan batch includes some odd pages (resulting in previous image
        // being a valid, non-blank image) - start a new patient file in that case so that the currentImage starts a new patient file.
        if (_duplex && _validImageSinceStartNewPatientFile && !_previousImage.isValidImage())
            return true;
        return false;
    }

    /**
     * This property is used to notify this indexer if the scanning source for the images it indexes are 1-sided or 2-sided/duplex
     */
    public void isDuplex(boolean duplex)
    {
        // start() overwrites this value from the image source.
        _duplex = duplex;
    }

    public boolean isDuplex()
    {
        return _duplex;
    }

}
