package com.valraria.client.scanning;

import com.valraria.core.util.DeployEdgeProperties;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.model3.guice.DependencyInjector;
import net.model3.lang.Executor;
import net.model3.lang.StringX;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.Directory;
import net.model3.newfile.File;
import net.model3.newfile.Path;

/**
 * A TIFF file used as an image source.
 */
public class TiffImageSource implements ImageSource {
	/**
	 * The logger.
	 */
	Logger logger = LoggerHelper.getLogger();
	/**
	 * Provide access to deploy.edge.properties.
	 */
	@Inject DeployEdgeProperties _deployEdgeProperties;
	/**
	 * The TIFF file path.
	 */
	Path<?> _tiff;
	/**
	 * Whether or not the TIFF file corresponds to a duplex scan.
	 */
	boolean _duplex;
	/**
	 * The import processor.
	 */
	ImportProcessor _importProcessor;
	/**
	 * Callback that receives the split images.
	 */
	ImageSourceCallback _imageSourceCallback;

	/**
	 * Construct a TIFF image source
	 * @param tiff The TIFF file path
	 * @param duplex Was this made from a duplex scan?
	 */
	public TiffImageSource(Path<?> tiff, boolean duplex) {
		this._tiff = tiff;
		this._duplex = duplex;
		// Fills `_deployEdgeProperties`, which tiffSplitFile reads, so this must run in every
		// constructor.
		DependencyInjector.inject(this);
	}

	/**
	 * Get the duplex flag.
	 * @return true if image source was from a duplex scan.
	 */
	public boolean isDuplex() {
		return _duplex;
	}

	/* (non-Javadoc)
	 * @see com.valraria.client.scanning.ImageSource#startImport(com.valraria.client.scanning.ImageSourceCallback)
	 */
	public void startImport(ImageSourceCallback imageSourceCallback) {
		// setImportProcessor must be called first; the processor is used here and for the work
		// directory.
		_imageSourceCallback = imageSourceCallback;
		_importProcessor.onImageProcessingStarted();
		tiffSplit(_tiff);
	}

	/* (non-Javadoc)
	 * @see com.valraria.client.scanning.ImageSource#setImportProcessor(com.valraria.client.scanning.ImportProcessor)
	 */
	public void setImportProcessor(ImportProcessor importProcessor) {
		this._importProcessor = importProcessor;
	}

	
	/**
	 * Split the given tiff, or every tiff in the given folder.
	 * 
	 * @param path The path to the original tiff or the folder containing
	 *             multiple tiff files.
	 */
	public void tiffSplit(final Path<?> path) {

	    // A directory splits every file d.files() returns, sorted by name.
	    if (path.isDirectory()) {
	        tiffSplitDir((Directory) path);
	    } else {
	        tiffSplitFile((File) path, false);
	    }
	}
	
	/**
	 * Split every tiff in the given folder, in file name order.
	 * 
	 * @param d The folder containing the tiff files.
	 */
	public void tiffSplitDir(final Directory d) {
	    logger.debug("Starting split on directory " + d.getCanonicalPath());
	    List<File> files = sortFiles(d.files());
	    for (File f : files) {
	        tiffSplitFile(f, false);
	    }
	}
	
    /**
     * Sorts the given list in place, shorter names first, then by case-sensitive name, and returns
     * the same list. For example, "2" sorts before "10".
     */
    private List<File> sortFiles(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                int byLength = file1.getName().length() - file2.getName().length();
                return byLength != 0 ? byLength : file1.getName().compareTo(file2.getName());
            }
        });
        return files;
    }

	/**
	 * Runs the external splitter on `f` into "<base>-dir" under the work directory. It announces
	 * the original document, passes each output file in name order, then resets. Throws
	 * TiffSplitException if the splitter is missing or exits non-zero. wasOriginallyPdf true turns
	 * off the blank-image check.
	 */
	void tiffSplitFile(final File f, boolean wasOriginallyPdf) {
	    logger.debug("PDF_DEBUG: Starting split on " + f.getCanonicalPath());
	    logger.debug("PDF_DEBUG: wasOriginallyPdf = " + wasOriginallyPdf);
	    	
	    Executor executor = new Executor();
	    
	    boolean localTest = _deployEdgeProperties.getIsLocalTest();

	    // Create folder to put split images.
	    Directory d = _importProcessor.getWorkDirectory().subDirectory(f.getBaseFilename() + "-dir");
	    // Another input of the same base name already split there gets a numbered folder of its own.
	    for (int n = 2; d.exists(); n++)
	        d = _importProcessor.getWorkDirectory().subDirectory(f.getBaseFilename() + "-dir" + n);
	    d.makeDirectories();  
	    logger.debug("Splitting to " + d);
	    // The splitter runs inside `d`, so its relative output names land there.
	    executor.setCurrentDirectory(d);

	    String tiffSplit = _deployEdgeProperties.getTiffSplit();
	    File tiffSplitFile = new File(tiffSplit);

	    if (tiffSplitFile.exists()) {
	        tiffSplit = tiffSplitFile.getCanonicalPath(); 

	        String cmdStr;
	        if ( localTest ) {
	            // In local test the output name pattern "<base>_%d.<ext>" is passed explicitly;
	            // otherwise only the prefix "ts" is passed.
	            cmdStr = "\"" + tiffSplit + "\" " + "\"" + f.getCanonicalPath() + "\" \"" + f.getBaseFilename() + "_%d." + f.getExtension() + "\"";
	        } else {
	            cmdStr = "\"" + tiffSplit + "\" " + "\"" + f.getCanonicalPath() + "\" ts";
	        }

	        logger.debug("tiffSplitFile -- cmdStr=" + cmdStr);
	        executor.setCommandLine(cmdStr);
	        executor.execute();

	        String err = executor.getLastError();
	        if (StringX.isNotBlank(err)) {
	            logger.debug("Std Err -> " + err);
	        }

	        logger.debug("Std Out -> " + executor.getLastOutput());
	        logger.debug("Exit Code -> " + executor.getLastResult());

	        if (executor.getLastResult() != 0) {
	            throw new TiffSplitException("Error splitting tif file.  failed to execute -- " +
	                                         executor.getCommandLine());
	        }

	        // Counts every file in `d`, not only the ones this run wrote.
	        int fileCount = d.files().size();
	        logger.debug("PDF_DEBUG: Number of files after split: " + fileCount);
	        logger.debug("PDF_DEBUG: doBlankImageCheck for original doc: " + (!wasOriginallyPdf));

	        ImageData.OriginalDocumentData originalDocImageData = new ImageData.OriginalDocumentData(f, fileCount);
	        // The original document is announced before its pages; the reset below closes it after
	        // the last page.
	        _imageSourceCallback.newOriginalDocument(originalDocImageData, !wasOriginallyPdf);

	        int pageCount = 0;

	        List<File> files = sortFiles(d.files());

	        for (File file : files) {
	            pageCount++;
	            
	            logger.debug("PDF_DEBUG: Processing page " + pageCount + ": " + file.getName() + ", doBlankImageCheck=" + (!wasOriginallyPdf));
	            ImageData.TiffFileImageData tifImageData = new ImageData.TiffFileImageData(file);

	            _imageSourceCallback.newImage(tifImageData, !wasOriginallyPdf);
	        }
	        
	        logger.debug("PDF_DEBUG: Finished processing all pages");

	        // Not reached if newImage throws.
	        _imageSourceCallback.resetOriginalDocument();

	    } else {
	        throw new TiffSplitException("tiffSplitFile -- tiffSplit process not found. tiffSplit=" + tiffSplit);
	    }
	}
}
