/*
 * Wraps the different kinds of imported image content behind one interface. Each one can save
 * itself, give its raw bytes, and report its page count, file extension and file name.
 * OriginalDocumentData copies a whole source file and offers no BufferedImage. BufferedImageData
 * holds a single decoded page in memory. TiffFileImageData reads its TIFF from disk, decoding only
 * when asked.
 */
package com.valraria.client.scanning;

import com.valraria.scanning.device.ImageReaderWriter;

import java.awt.image.BufferedImage;

import net.model3.newfile.File;

public interface ImageData {

	public boolean providesBufferedImage();
	public void save(File outfile);
	public byte[] getBytes();
	public BufferedImage asBufferedImage();
	public String getFileExtension();
	public int getNumberOfPages();
	public String getFileName();

	/**
	 * Shared storage for page count and extension; subclasses set both through the setters, from
	 * their constructors.
	 */
	static abstract class AbstractImageData implements ImageData {
		int _numberOfPages;
		String _fileExtension;

		@Override public int getNumberOfPages() 
		{ 
			return _numberOfPages;
		}

		@Override
		public String getFileExtension()
		{
			return _fileExtension;
		}
		public void setFileExtension(String fileExtension)
		{
			_fileExtension = fileExtension;
		}
		public void setNumberOfPages(int numberOfPages)
		{
			_numberOfPages = numberOfPages;
		}
	}

	/**
	 * Content of a whole source document whose pages arrive as separate images;
	 * providesBufferedImage is false, so IndexingStep passes it on unindexed.
	 */
	public static class OriginalDocumentData extends AbstractImageData {
		File _file;

		public OriginalDocumentData(File file, int numberOfPages)
		{
			_file = file;
			// The extension comes from the wrapped file itself rather than from the caller.
			setFileExtension(_file.getExtension());
			setNumberOfPages(numberOfPages);
		}

		@Override public int getNumberOfPages() { return _numberOfPages; }
		@Override public boolean providesBufferedImage() { return false; }
		@Override public void save(File outfile) { _file.copyFileTo(outfile); }
		@Override public byte[] getBytes() { return _file.readBytes(); }
		@Override public BufferedImage asBufferedImage() { return null; }
		public String toString() { return "OriginalDocumentData[" + _file.getCanonicalPath() + "]"; }
		@Override public String getFileName() { return _file.getBaseFilename();}
	}

	/**
	 * A single in-memory page; saving and byte export go through the shared ImageReaderWriter
	 * instance, which encodes the image each time they are called.
	 */
	public static class BufferedImageData extends AbstractImageData {
		BufferedImage _bufferedImage;

		public BufferedImageData(BufferedImage image, String fileExtension) {
			_bufferedImage = image;
			setFileExtension(fileExtension);
		}

		/**
		 * Always one page, whatever setNumberOfPages stored.
		 */
		@Override public int getNumberOfPages() { return 1; }
		@Override public boolean providesBufferedImage() { return true; }
		@Override public void save(File outfile) { ImageReaderWriter.instance.get().saveImage(_bufferedImage, outfile); }
		@Override public byte[] getBytes() { return ImageReaderWriter.instance.get().getImageBytes(_bufferedImage); }
		@Override public BufferedImage asBufferedImage() { return _bufferedImage; }
		public String fileExtension() { return _fileExtension; }
		public String toString() { return "BufferedImageData[]"; }
		/**
		 * Has no backing file, so there is no name to give.
		 */
		@Override public String getFileName() { return null;}
	}

	/**
	 * TIFF content that stays on disk; its page count is the inherited field, which reads 0 unless
	 * setNumberOfPages is called.
	 */
	public static class TiffFileImageData extends AbstractImageData {
		File _tiffFile;

		public TiffFileImageData(File tiffFile)
		{
			_tiffFile = tiffFile;
			setFileExtension("tiff");
		}

		@Override public boolean providesBufferedImage() { return true; }
		@Override public void save(File outfile) { _tiffFile.copyFileTo(outfile); }
		@Override public byte[] getBytes() { return _tiffFile.readBytes(); }

		/**
		 * Decodes the file on every call; nothing is cached between calls.
		 */
		@Override public BufferedImage asBufferedImage() 
		{ 
			return ImageReaderWriter.instance.get().loadImage(_tiffFile);
		}

		public String toString() {  return "TiffFileImageData[" + _tiffFile.getCanonicalPath() + "]"; }
		@Override public String getFileName() { return _tiffFile.getBaseFilename();}
	}
}
