/*
 * IndexingStep calls start when it starts, then indexImage for each qualifying image.
 */
package com.valraria.client.scanning;

public interface ImageIndexer {
	public void start(IndexingStep step);
	public void indexImage(ImportedImage newImage);
}
