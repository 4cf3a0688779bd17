package com.valraria.tests;

import static com.valraria.tests.ViewScanTest.edt;
import static com.valraria.tests.ViewScanTest.find;
import static com.valraria.tests.ViewScanTest.waitFor;
import static com.valraria.tests.ViewScanTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.corp.BatchType;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.app.client.StandaloneAppTaskPluginHelper;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 9: the PDF File Scanner of the scan window sends each PDF to the server for TIFF, then imports its pages. */
public class ScanPdfFileTest {

	static String session;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		session = StandInServer.login("admin", "admin1");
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
		ScanBatch batch = newBatch();
		JFrame frame = scan(batch, pdf);
		ScanBatch stored = waitFor(() -> {
			ScanBatch loaded = ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
			return loaded.getVisibleImages().size() == 3 ? loaded : null;
		});
		for (ScannedImage image : stored.getVisibleImages()) {
			HttpImageProvider images = DependencyInjector.getInstance(HttpImageProvider.class);
			byte[] tiff = waitFor(() -> images.downloadImageData(session, batch.getId(), image.getId(), image.getVersion()));
			// a letter page rendered at 200 dpi
			assertEquals(1700, ImageIO.read(new ByteArrayInputStream(tiff)).getWidth(), 1);
		}
		File conversions = new File(System.getProperty("config.dir"), "conversion-temp");
		// the server's answer was written as <name without spaces>.tif in a timestamped folder
		assertEquals(1, conversions.listFiles((folder, name) -> new File(folder, name + "/threepages.tif").exists()).length);
		waitFor(() -> find(frame, AbstractButton.class, "Scan").isEnabled());
		edt(() -> find(frame, AbstractButton.class, "Close")).doClick();
		waitFor(() -> !frame.isShowing());
		assertFalse(conversions.exists());
	}

	@Test
	public void aPdfTheServerCannotReadImportsNothing() throws Exception {
		File broken = new File(dir, "broken.pdf");
		Files.writeString(broken.toPath(), "%PDF-1.4 no pages here");
		ScanBatch batch = newBatch();
		JFrame frame = scan(batch, broken);
		// the server's error answer is no TIFF, so tiffsplit fails and the import says so
		JOptionPane message = waitFor(() -> find(null, JOptionPane.class, null));
		assertTrue(String.valueOf(message.getMessage()).startsWith("Error splitting tif file."));
		edt(() -> SwingUtilities.getWindowAncestor(message)).dispose();
		waitFor(() -> find(frame, AbstractButton.class, "Scan").isEnabled());
		assertTrue(ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getAllImages().isEmpty());
		edt(() -> {
			frame.dispose();
			return null;
		});
	}

	static ScanBatch newBatch() {
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		ScanBatch batch = new ScanBatch();
		batch.setId(dao.nextControlNumber(ScanBatch.class));
		batch.setLocation(Location.fetchByPk("CHAM", "AAL", "HAIP"));
		batch.setBatchType(BatchType.fetchByPk("1"));
		batch.setStage(Stage.ScanningInProgress.get());
		batch.setDateOfService(new java.sql.Date(System.currentTimeMillis()));
		dao.insert(batch);
		return batch;
	}

	/** Opens the batch as View Scan does, picks the PDF File Scanner, clicks Scan and chooses the file. */
	static JFrame scan(ScanBatch batch, File pdf) throws Exception {
		DependencyInjector.getInstance(StandaloneAppTaskPluginHelper.class).showScanDetailPage(batch.getId(), true);
		JFrame frame = waitFor(() -> window("Scanning Panel for Batch " + batch.getId()));
		edt(() -> {
			find(frame, JComboBox.class, "PDF File Scanner").setSelectedItem("PDF File Scanner");
			return find(frame, AbstractButton.class, "Scan");
		}).doClick();
		JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, null));
		edt(() -> {
			chooser.setSelectedFiles(new File[] { pdf });
			chooser.approveSelection();
			return null;
		});
		return frame;
	}
}
