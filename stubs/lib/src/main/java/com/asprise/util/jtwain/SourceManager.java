// Stand-in for the TWAIN device library (no device on this machine): only the members the project calls.
package com.asprise.util.jtwain;

/** The TWAIN source manager. There is no TWAIN device here, so it lists no sources. */
public class SourceManager {

	private static final SourceManager INSTANCE = new SourceManager();

	private static String libraryPath;

	public static SourceManager instance() {
		return INSTANCE;
	}

	/** The path of the native TWAIN library. */
	public static void setLibraryPath(String path) {
		libraryPath = path;
	}

	public static void closeSourceManager() {
		// nothing is open without a device
	}

	public static void unloadSourceManager() {
		// nothing is loaded without a device
	}

	public Source[] getAllSources() {
		return new Source[0];
	}

	public Source getDefaultSource() throws Exception {
		throw new Exception("No TWAIN source is available (native library: " + libraryPath + ")");
	}
}
