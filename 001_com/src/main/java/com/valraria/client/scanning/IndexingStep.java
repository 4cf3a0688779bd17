/*
 * Pipeline step that runs the indexer on each page image, then forwards every message unchanged.
 * The indexer is told its step at start.
 */
package com.valraria.client.scanning;

import net.java.dev.properties.jdbc.Session;
import net.model3.collections.Queue;

public class IndexingStep extends ImportStep
{
	ImageIndexer _imageIndexer;

	public IndexingStep(ImageIndexer imageIndexer)
	{
		_imageIndexer = imageIndexer;
	}

	@Override 
	public void start(ImportProcessor importProcessor, Queue<QueueMessage> incomingQueue, Queue<QueueMessage> outgoingQueue, Session session)
	{
		// The thread is running before the indexer's start is called.
		super.start(importProcessor, incomingQueue, outgoingQueue, session);
		_imageIndexer.start(this);
	}

	@Override
	public void processImage(ImportedImage image)
	{
		// Originals and content without a BufferedImage skip indexing and keep the default flags:
		// valid, with no new patient file.
		if (!image.isOriginalDocument() && image.getImageData().providesBufferedImage()) {
			_imageIndexer.indexImage(image);
		}
		send(image);
	}
}
