/*
 * Builds the standard import pipeline: it registers the listener, then adds the steps in order.
 * The steps are source, indexing, database, image saving, then completion notification. The
 * database and save steps come from the injector, and the database step also gets the
 * correspondence info (null in the demo).
 */
package com.valraria.client.scanning;

import com.valraria.corp.ScanBatch;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.dao.ClientScanningDao;
import com.google.inject.Injector;

public class ImportProcessorImpl extends AbstractImportProcessor
{
	public ImportProcessorImpl(Injector injector, ScanBatch batch, ImageSource imageSource, ImageIndexer indexer, CorrespondenceScanningInfo cInfo, boolean createSession, Listener listener)
	{
		super(batch, imageSource, indexer, createSession);
		listeners.addListener(listener);
		steps.add(new ImageSourceStep(imageSource));
		steps.add(new IndexingStep(indexer));

        steps.add(new DatabaseStep(injector.getInstance(ClientScanningDao.class), cInfo));
		steps.add(injector.getInstance(SaveImageStep.class));
		steps.add(new CompletionNotificationStep());
	}
}
