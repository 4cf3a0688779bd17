package com.valraria.tests;

import static com.valraria.tests.StandInServer.newBatch;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.tools.SessionIdProvider;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.app.client.StandaloneAppTaskPluginHelper;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 9: the PDF File Scanner of the scan window sends each PDF to the server for TIFF, then imports its pages. */
public class ScanPdfFileTest extends Gui {

	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("scan-pdf").toFile();
	}

	@Test
	public void aThreePagePdfGivesThreePageImagesOnTheServerAndClosingDropsTheConversionFolder() throws Exception {
		File pdf = new File(dir, "three pages.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= 3; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.addRect(100, 100 * i, 400, 50);
					content.fill();
				}
			}
			doc.save(pdf);
		}
		ScanBatch batch = newBatch("1");
		JFrame frame = open(batch);
		scan(frame, "PDF File Scanner", pdf);
		ScanBatch stored = waitFor(() -> {
			ScanBatch loaded = ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
			return loaded.getVisibleImages().size() == 3 ? loaded : null;
		});
		// the pages in PDF order, in the one patient file of a scan without indexing
		assertEquals(List.of(1, 2, 3), stored.getVisibleImages().stream().map(ScannedImage::getPageNumber).collect(toList()));
		assertEquals(1, stored.getPatientFiles().size());
		String session = DependencyInjector.getInstance(SessionIdProvider.class).get();
		for (ScannedImage image : stored.getVisibleImages()) {
			HttpImageProvider images = DependencyInjector.getInstance(HttpImageProvider.class);
			waitFor(() -> images.downloadImageData(session, batch.getId(), image.getId(), image.getVersion()));
		}
		File conversions = new File(System.getProperty("config.dir"), "conversion-temp");
		// the server's answer was written as <name without spaces>.tif in a timestamped folder
		assertEquals(1, conversions.listFiles((folder, name) -> new File(folder, name + "/threepages.tif").exists()).length);
		click(frame, "Close");
		waitFor(() -> !frame.isShowing());
		assertFalse(conversions.exists());
	}

	@Test
	public void aPdfTheServerCannotReadImportsNothing() throws Exception {
		File broken = new File(dir, "broken.pdf");
		Files.writeString(broken.toPath(), "%PDF-1.4 no pages here");
		ScanBatch batch = newBatch("1");
		JFrame frame = open(batch);
		choose(frame, "Scanner:", "PDF File Scanner");
		click(frame, "Scan");
		chooseFiles(broken);
		// the server's error answer is no TIFF, so tiffsplit fails and the import says so
		assertTrue(String.valueOf(answer(null)).startsWith("Error splitting tif file."));
		waitFor(() -> find(frame, AbstractButton.class, "Scan").isEnabled());
		assertTrue(ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getAllImages().isEmpty());
	}

	/** Stores the batch and opens it as View Scan does. */
	static JFrame open(ScanBatch batch) throws Exception {
		ClientScanningDao.Impl.get().insert(batch);
		DependencyInjector.getInstance(StandaloneAppTaskPluginHelper.class).showScanDetailPage(batch.getId(), true);
		return waitFor(() -> window("Scanning Panel for Batch " + batch.getId()));
	}
}
