/*
 * Gathers the scanners from ClscanImageSource and JTwain into one list, ClscanImageSource ones
 * first, and on shutdown releases only the JTwain side.
 */
package com.valraria.client.scanning;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import net.model3.collections.ListX;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

@Singleton
public class ScannerManager {
	final Logger logger = LoggerHelper.getLogger();
	@Inject
	JTwainManager _jtwainManager;

	@Inject
	private ScannerManager() {
	}

	public List<ImageSource> getAllScanners() {
		List<ImageSource> result = ListX.create();
		result.addAll(ClscanImageSource.getScanners());
		// Adds nothing when JTwain is disabled, since the manager then returns an empty list.
		result.addAll(_jtwainManager.getAllScanners());
		return result;
	}

	public void shutdown() {
		_jtwainManager.shutdown();
	}

}
