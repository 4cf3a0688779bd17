package playground;

import com.valraria.util.ToolRunner;

import net.model3.lang.Executor;
import net.model3.lang.StringX;
import net.model3.newfile.Directory;
import net.model3.newfile.File;
import net.model3.newfile.Path;

public class TiffSplitTester extends ToolRunner {

	public static void main(final String[] args) throws Exception {
		startFromMain();
	}
	@Override
	protected void run() throws Exception {
		// The TIFF to split is the system property "tiff".
		tiffSplit(new File(System.getProperty("tiff", "C:/code/ahs/batchviewer/client/tiffs/One Big.tif")));
	}

	/**
	 * Runs the external tiffsplit tool in a new timestamped folder under ~/ahs/cache/tiffsplit, so
	 * its output lands there. The folder is returned whatever the exit code was, and that code is
	 * only logged.
	 */
	public Directory tiffSplit(final File tiff) {
		logger.debug("Starting split on {}", tiff.getCanonicalPath());
		final Executor e = new Executor();
		Directory dirTiff = null;
		final String currentUserHome = System.getProperty("user.home");
		final Directory cacheDir = new Directory(currentUserHome, "ahs/cache");
		dirTiff = cacheDir.subDirectory("tiffsplit/" + Path.getFileSystemCompatibleTimestamp(), true);
		logger.debug("Splitting to {}", dirTiff);
		e.setCurrentDirectory(dirTiff);
		// Each path is quoted so one with spaces, such as "One Big.tif", is passed as a single
		// argument. The tool is the system property "tiffSplit", as in deploy.edge.properties.
		final String cmdLine = "\"" + System.getProperty("tiffSplit", "C:/code/ahs/batchviewer/client/bin/tiffsplit") + "\" \"" + tiff.getCanonicalPath() + "\"";
		e.setCommandLine(cmdLine);
		e.execute();
		final String err = e.getLastError();
		if (StringX.isNotBlank(err)) {
			logger.warn("Std Err -> {}", err);
		}
		logger.debug("Std Out -> {}", e.getLastOutput());
		logger.debug("Exit Code -> {}", e.getLastResult());
		return dirTiff;
	}
}
