/*
 * Receives what an ImageSource produces: original documents, their page images, and resets between
 * originals.
 */
package com.valraria.client.scanning;

public interface ImageSourceCallback
{
	public void newOriginalDocument(ImageData.OriginalDocumentData imageData, boolean isDoBlankImageCheck);
	public void newImage(ImageData imageData, boolean isDoBlankImageCheck);
	public void resetOriginalDocument();
}
