package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

import com.valraria.client.scanning.gui.Thumbnail;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.util.Md5Helper;
import com.valraria.util.guice.Directories;

import net.model3.guice.DependencyInjector;
import net.model3.newfile.File;

/** Job 17: scanned pages go from the upload queue to the server, and View Scan fetches its thumbnails back from it. */
public class ImageUploadDownloadTest extends Gui {

	@Test
	public void scannedPagesReachTheServerAndViewScanShowsThemFromThere() throws Exception {
		String session = DependencyInjector.getInstance(SessionIdProvider.class).get();
		ScanBatch batch = StandInServer.scannedBatch(StandInServer.newBatch("1"), 2, 2);
		long id = batch.getId();
		HttpImageProvider server = DependencyInjector.getInstance(HttpImageProvider.class);
		Directories directories = DependencyInjector.getInstance(Directories.class);
		List<File> cached = new ArrayList<File>();
		for (ScannedImage image : batch.getVisibleImages()) {
			byte[] stored = waitFor(() -> server.downloadImageData(session, id, image.getId(), image.getVersion()));
			assertEquals(image.md5.get(), Md5Helper.getMd5(stored));
			// no copy stays in the cache, so View Scan has to fetch it
			cached.add(directories.config().file("cache/images/" + id + "-" + image.getId() + "-" + image.getVersion() + ".tiff"));
			cached.get(cached.size() - 1).delete();
		}
		waitFor(() -> directories.scannedImageUploadQueue().files().stream().noneMatch(file -> file.getName().startsWith(id + "-")));

		JFrame view = scanWindow("View Scan", id);
		assertEquals(2, thumbnails(view).size());
		for (Thumbnail<ScannedImage> thumbnail : thumbnails(view)) {
			// 425 wide as scanned; the placeholder shown meanwhile is 850 wide
			waitFor(() -> thumbnail.getImage().getImage(null).getWidth() == 425);
		}
		for (File file : cached) {
			assertTrue(file.exists());
		}
	}
}
