/*
 * Indexer that skips real indexing: each image is marked valid and never starts a new patient
 * file.
 */
package com.valraria.client.scanning;

public class NoIndexingImageIndexer implements ImageIndexer {
	@Override
	public void start(IndexingStep step) {
	}

	@Override
	public void indexImage(ImportedImage importedImage) {
		importedImage.setStartNewPatientFile(false);
		importedImage.setValidImage(true);
		
	}
}
