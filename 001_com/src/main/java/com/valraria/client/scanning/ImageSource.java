/*
 * Producer of images; startImport pushes them into the callback and returns when it is done.
 */
package com.valraria.client.scanning;

public interface ImageSource
{
	public boolean isDuplex();
	public void startImport(ImageSourceCallback imageSourceCallback);
	public void setImportProcessor(ImportProcessor importProcessor);
}
