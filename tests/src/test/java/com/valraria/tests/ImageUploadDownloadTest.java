package com.valraria.tests;

import static com.valraria.tests.ViewScanTest.waitFor;
import static com.valraria.tests.ViewScanTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.gui.Thumbnail;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.util.Md5Helper;
import com.valraria.util.guice.Directories;

import net.model3.guice.DependencyInjector;
import net.model3.newfile.File;

/** Job 17: scanned pages go from the upload queue to the server, and View Scan fetches its thumbnails back from it. */
public class ImageUploadDownloadTest {

	static String session;

	@BeforeClass
	public static void start() throws Exception {
		session = StandInServer.login("admin", "admin1");
	}

	@After
	public void close() throws Exception {
		CreateScanBatchTest.closeAll();
	}

	@Test
	public void scannedPagesReachTheServerAndViewScanShowsThemFromThere() throws Exception {
		JFrame frame = CreateScanBatchTest.open();
		long id = CreateScanBatchTest.create(frame, "None", 2, 1);
		ScanTiffFilesTest.scan(frame, ScanTiffFilesTest.tiff("uploaded", "xx"));
		CreateScanBatchTest.closeAll();
		HttpImageProvider server = DependencyInjector.getInstance(HttpImageProvider.class);
		Directories directories = DependencyInjector.getInstance(Directories.class);
		List<File> cached = new ArrayList<File>();
		for (ScannedImage image : ClientScanningDao.Impl.get().loadScanBatch(id, 0).getVisibleImages()) {
			byte[] stored = waitFor(() -> server.downloadImageData(session, id, image.getId(), image.getVersion()));
			assertEquals(image.md5.get(), Md5Helper.getMd5(stored));
			// no copy stays in the cache, so View Scan has to fetch it
			cached.add(directories.config().file("cache/images/" + id + "-" + image.getId() + "-" + image.getVersion() + ".tiff"));
			cached.get(cached.size() - 1).delete();
		}
		waitFor(() -> directories.scannedImageUploadQueue().files().stream().noneMatch(file -> file.getName().startsWith(id + "-")));

		JFrame helper = CreateScanBatchTest.helper();
		CreateScanBatchTest.set(helper, "Batch Id", String.valueOf(id));
		CreateScanBatchTest.click(helper, "View Scan");
		JFrame view = waitFor(() -> window("Scanning Panel for Batch " + id));
		assertEquals(2, ScanTiffFilesTest.thumbnails(view).size());
		for (Thumbnail<ScannedImage> thumbnail : ScanTiffFilesTest.thumbnails(view)) {
			// 425 wide as scanned; the placeholder shown meanwhile is 850 wide
			waitFor(() -> thumbnail.getImage().getImage(null).getWidth() == 425);
		}
		for (File file : cached) {
			assertTrue(file.exists());
		}
	}
}
