package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.valraria.client.scanning.ImportProcessorDemo;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 20: ImportProcessorDemo, run as its README line runs it, logs in, imports its TIFF into a new batch and exits. */
public class ImportProcessorDemoTest {

	@Test
	public void theDemoLeavesAOneImageBatchWithItsImageOnTheServer() throws Exception {
		String session = StandInServer.login("admin", "admin1");
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		// Batches left by other tests are in this snapshot and get removed from the later list.
		List<Long> before = StandInServer.batchIds();
		File dir = Files.createTempDirectory("import-demo").toFile();
		// Each "x" is one page, so this is a one-page TIFF.
		File tiff = Gui.tiff("one page", "x");
		// it ends with System.exit, so it runs in its own process, with its settings as system properties
		Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dconfig.dir=" + new File(dir, "config"), "-DserverUrl=" + StandInServer.url(), "-DeaxUser=admin", "-DeaxPassword=admin1",
				"-Dtiff=" + tiff, ImportProcessorDemo.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "demo.log")).start();
		// Process.waitFor with a timeout returns false if the demo is still running, and the
		// message names the log that captured its output.
		assertTrue("see " + dir + "/demo.log", demo.waitFor(120, TimeUnit.SECONDS));

		List<Long> created = StandInServer.batchIds();
		// The difference of the two id lists, for example [5, 6, 7] minus [5, 6] leaves [7].
		created.removeAll(before);
		assertEquals(1, created.size());
		ScanBatch batch = dao.loadScanBatch(created.get(0), 0);
		assertEquals(Location.fetchByPk("CHAM", "AAL", "HAIP"), batch.location.get());
		assertEquals("1", batch.getBatchType().getId());
		assertEquals(1, batch.getVisibleImages().size());
		ScannedImage image = batch.getVisibleImages().get(0);
		// Uses the session from the login above, so the download goes through as admin.
		assertNotNull(DependencyInjector.getInstance(HttpImageProvider.class).downloadImageData(session, batch.getId(), image.getId(), image.getVersion()));
	}
}
