package com.valraria.tests;

import static com.valraria.tests.CreateScanBatchTest.create;
import static com.valraria.tests.CreateScanBatchTest.open;
import static com.valraria.tests.ViewScanTest.edt;
import static com.valraria.tests.ViewScanTest.find;
import static com.valraria.tests.ViewScanTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.gui.Thumbnail;
import com.valraria.client.scanning.gui.ThumbnailStrip;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;
import com.valraria.scanning.dao.ClientScanningDao;

/** Job 8: the TIFF File Scanner of a new batch splits the chosen files, indexes and stores their pages and shows them. */
public class ScanTiffFilesTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
	}

	@After
	public void close() throws Exception {
		CreateScanBatchTest.closeAll();
	}

	@Test
	public void fourPagesAtTwoPagesPerPatientFileGiveTwoPatientFilesOfTwoPages() throws Exception {
		JFrame frame = open();
		long id = create(frame, "2 Page per Patient File", 4, 2);
		scan(frame, tiff("twoperfile", "xxxx"));
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(id, 0);
		assertEquals("[[1, 2], [1, 2]]", pageNumbers(batch));
		// the multi-page original is kept, hidden
		assertEquals(5, batch.getAllImages().size());
		assertEquals(Status.Hidden, batch.getAllImages().stream().filter(image -> image.isOriginalDocument.get()).findFirst().get().status.get());
		// the thumbnails, grouped by patient file
		assertEquals(batch.getVisibleImages(), thumbnails(frame).stream().map(Thumbnail::getReference).collect(Collectors.toList()));
		List<String> groups = edt(() -> CreateScanBatchTest.labels(frame, new ArrayList<JLabel>()).stream().map(JLabel::getText)
				.filter(text -> text.startsWith("Patient File ")).collect(Collectors.toList()));
		assertEquals(batch.getPatientFiles().stream().map(file -> "Patient File " + file.getId()).collect(Collectors.toList()), groups);
		// the work folder and its log move to import/successes once every step has ended
		Path successes = Paths.get(System.getProperty("config.dir"), "import", "successes");
		Path split = waitFor(() -> {
			try (Stream<Path> paths = Files.walk(successes)) {
				return paths.filter(path -> path.endsWith("twoperfile-dir")).findFirst().orElse(null);
			}
		});
		assertTrue(Files.exists(split.resolveSibling("log.txt")));
	}

	@Test
	public void aBlankPageBetweenPagesStartsANewPatientFileAndIsNotStored() throws Exception {
		JFrame frame = open();
		long id = create(frame, "Blank Page", 4, 2);
		scan(frame, tiff("separated", "xx_xx"));
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(id, 0);
		assertEquals("[[1, 2], [1, 2]]", pageNumbers(batch));
		assertEquals(5, batch.getAllImages().size());
	}

	static String pageNumbers(ScanBatch batch) {
		return batch.getPatientFiles().stream().map(file -> file.getVisibleImages().stream().map(ScannedImage::getPageNumber)
				.collect(Collectors.toList())).collect(Collectors.toList()).toString();
	}

	@SuppressWarnings("unchecked")
	static List<Thumbnail<ScannedImage>> thumbnails(JFrame frame) throws Exception {
		return edt(() -> find(frame, ThumbnailStrip.class, null).flattenGroups());
	}

	/** Picks the TIFF File Scanner, clicks Scan, chooses the files and waits until the import is done. */
	static void scan(JFrame frame, File... files) throws Exception {
		CreateScanBatchTest.choose(frame, "Scanner:", "TIFF File Scanner");
		CreateScanBatchTest.click(frame, "Scan");
		JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, null));
		edt(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> find(frame, AbstractButton.class, "Scan").isEnabled());
	}

	/** A TIFF of 425 x 550 pages in a new folder: 'x' a page with a bar on it, '_' a blank page. */
	static File tiff(String name, String pages) throws Exception {
		File file = Files.createTempDirectory("scan-tiff").resolve(name + ".tif").toFile();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (char page : pages.toCharArray()) {
				BufferedImage image = new BufferedImage(425, 550, BufferedImage.TYPE_BYTE_BINARY);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, 425, 550);
				g.setColor(Color.BLACK);
				g.fillRect(50, 100, page == 'x' ? 300 : 0, 40);
				writer.writeToSequence(new IIOImage(image, null, null), null);
			}
			writer.endWriteSequence();
		}
		return file;
	}
}
