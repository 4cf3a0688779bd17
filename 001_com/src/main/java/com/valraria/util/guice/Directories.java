package com.valraria.util.guice;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.model3.guice.bootstrap.ConfigurationDirectory;
import net.model3.newfile.Directory;

/**
 * The client's folders. Each one is created when it is asked for.
 */
@Singleton
public class Directories {

	@Inject
	ConfigurationDirectory _configurationDirectory;

	/** The client configuration folder, the same one the importer uses. */
	public Directory config() {
		Directory config = _configurationDirectory.get();
		config.makeDirectories();
		return config;
	}

	/** The folder the program runs in. */
	public Directory appHome() {
		return new Directory(System.getProperty("user.dir"));
	}

	/** Work folder of the PDF to TIFF conversions. */
	public Directory conversionTemp() {
		return config().subDirectory("conversion-temp", true);
	}

	/** Images waiting for upload to the image server, one file each. */
	public Directory scannedImageUploadQueue() {
		return config().subDirectory("upload-queue", true);
	}
}
