/*
 * Saves a copy of each image into the import/straggler config directory, then passes the image on
 * unchanged.
 */
package com.valraria.client.scanning;

import com.valraria.scanning.app.client.ImageUploadService;
import com.valraria.scanning.device.ImageReaderWriter;
import com.valraria.util.guice.Directories;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicInteger;

import net.model3.guice.DependencyInjector;
import net.model3.newfile.Directory;
import net.model3.newfile.File;

public class SaveStragglerImageStep extends ImportStep {

	@Inject
	ImageReaderWriter _imageReaderWriter;
	@Inject
	ImageUploadService _imageUploadService;
	@Inject
	Directories _directories;

	private final Directory _stragglerDirectory;
	private final String _fileName;
	final AtomicInteger _nextId = new AtomicInteger(1);

	public SaveStragglerImageStep(String fileName) {
		// Injection must run before _directories is read two lines below, because this constructor
		// is not itself injected.
		DependencyInjector.inject(this);
		this._fileName = fileName;
		_stragglerDirectory = _directories.config().subDirectory("import/straggler");
	}

	@Override
	public void processImage(ImportedImage importedImage) {
		// Names combine the current millis, the given file name and a counter starting at 1, for
		// example "<millis>--scan_1" then "<millis>--scan_2", so images saved in the same
		// millisecond stay distinct.
		File file = _stragglerDirectory.file(System.currentTimeMillis() + "--" + _fileName + "_" + _nextId.getAndIncrement());
		importedImage.getImageData().save(file);
		send(importedImage);
	}

}
