/*
 * Loads the properties resource once, at construction, and answers each typed getter by name
 * through get.
 */
package com.valraria.core.util;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Gives access to deploy.edge.properties, the site settings shipped on the classpath. A system
 * property of the same name overrides each value.
 */
@Singleton
public class DeployEdgeProperties {

	static final String RESOURCE = "deploy.edge.properties";
	private final Properties _properties = new Properties();

	public DeployEdgeProperties() {
		try (InputStream in = DeployEdgeProperties.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			// Without the resource, the table stays empty and every value comes from system
			// properties alone, or is null.
			if (in != null) {
				_properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	String get(String name) {
		// The system property wins, and the file value is only the fallback.
		return System.getProperty(name, _properties.getProperty(name));
	}

	boolean getBoolean(String name) {
		// A missing value parses to false, as does any text other than true in any letter case.
		return Boolean.parseBoolean(get(name));
	}

	int getInt(String name) {
		// Spaces around the number are dropped, so " 5 " gives 5; a missing value throws
		// NullPointerException and non-numeric text throws NumberFormatException.
		return Integer.parseInt(get(name).trim());
	}

	public String getTiffSplit() {
		return get("tiffSplit");
	}

	public boolean getUseJtwain() {
		return getBoolean("useJtwain");
	}

	public boolean getUseClScanners() {
		return getBoolean("useClScanners");
	}

	public boolean getUseCl2Scanners() {
		return getBoolean("useCl2Scanners");
	}

	public boolean getIsLocalTest() {
		return getBoolean("isLocalTest");
	}

	public String getTiffConversionProfileName() {
		return get("tiffConversionProfileName");
	}

	public boolean getCleanupPdfToTifConversionFiles() {
		return getBoolean("cleanupPdfToTifConversionFiles");
	}

	public String getDefaultZoom() {
		return get("defaultZoom");
	}

	public int getImagePrefetchThreshold() {
		return getInt("imagePrefetchThreshold");
	}

	public int getImagePrefetchRange() {
		return getInt("imagePrefetchRange");
	}
}
