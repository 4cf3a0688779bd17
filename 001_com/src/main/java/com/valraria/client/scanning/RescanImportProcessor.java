/*
 * Builds the pipeline that replaces one existing image, passing pages through the source, an
 * indexer that marks each valid, the rescan database step, saving and completion notification.
 */
package com.valraria.client.scanning;

import com.valraria.corp.ScannedImage;
import com.google.inject.Injector;

public class RescanImportProcessor extends AbstractImportProcessor {

	/**
	 * Read by RescanDatabaseStep to supersede this image and copy its page number and document
	 * type.
	 */
	public final ScannedImage imageBeingRescanned;

	public RescanImportProcessor(Injector injector, ScannedImage scannedImage, ImageSource imageSource,
			ImportProcessor.Listener listener) {
		super(scannedImage.getBatch(), imageSource, null, false);
		this.imageBeingRescanned = scannedImage;
		steps.add(new ImageSourceStep(imageSource, true));
		steps.add(new IndexingStep(injector.getInstance(NoIndexingImageIndexer.class)));
		steps.add(injector.getInstance(RescanDatabaseStep.class));
		steps.add(injector.getInstance(SaveImageStep.class));
		steps.add(new CompletionNotificationStep());
		listeners.addListener(listener);

	}
}
