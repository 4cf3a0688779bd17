/*
 * Lazily builds one shared property set on the first getProperty call: a copy of the JVM system
 * properties, overlaid with every build.properties found from the topmost ancestor of the working
 * directory down to the working directory itself. Later loads replace earlier keys, so the nearest
 * file wins; later calls only read the cached set.
 */
package com.valraria.client.tools;

import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Properties;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.Directory;
import net.model3.newfile.File;

@Singleton
public class DeveloperProperties {
	static String fileName = "build.properties";
	Logger logger = LoggerHelper.getLogger();
	Properties _buildProperties;

	public String getProperty(String key) {
		if (_buildProperties == null) {
			_buildProperties = new Properties();
			_buildProperties.putAll(System.getProperties());
			loadProperties(new Directory("."));
		}
		return _buildProperties.getProperty(key);
	}

	void loadProperties(Directory startingDirectory) {
		Directory parent = startingDirectory.getParent();
		if (parent != null) {
			loadProperties(parent);
		}
		File file = new File(startingDirectory, fileName);
		if (file.exists()) {
			try {
				logger.debug("loading properties {}", file.getCanonicalPath());
				InputStream in = file.createInputStream();
				try {
					_buildProperties.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A file that fails to load is logged and skipped, and the other files still load.
				LoggerHelper.getLogger().warn(e);
			}
		}
	}
}
