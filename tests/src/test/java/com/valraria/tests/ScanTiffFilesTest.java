/*
 * Drives the create window through the shared GUI helpers: creates a batch with an indexing
 * choice, scans a generated TIFF through the TIFF File Scanner, then reloads the batch from the
 * DAO. It checks how the pages were grouped into patient files, that the multi-page original is
 * kept hidden, that the thumbnails and their group labels follow the stored patient files, and
 * that the work folder ends up under import/successes.
 */
package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;
import com.valraria.scanning.dao.ClientScanningDao;

/** Job 8: the TIFF File Scanner of a new batch splits the chosen files, indexes and stores their pages and shows them. */
public class ScanTiffFilesTest extends Gui {

	@Test
	public void fourPagesAtTwoPagesPerPatientFileGiveTwoPatientFilesOfTwoPages() throws Exception {
		JFrame frame = createWindow();
		// Makes a new batch in the window with the named indexing choice and returns its id.
		long id = create(frame, "2 Page per Patient File", 4, 2);
		// The pattern "xxxx" gives a four-page TIFF.
		scan(frame, "TIFF File Scanner", tiff("twoperfile", "xxxx"));
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(id, 0);
		// Page numbers restart in each patient file, so four pages at two per file give [[1, 2],
		// [1, 2]].
		assertEquals("[[1, 2], [1, 2]]", pageNumbers(batch));
		// the multi-page original is kept, hidden
		assertEquals(5, batch.getAllImages().size());
		// The four pages plus the original make five images, and the original is the one image
		// flagged isOriginalDocument.
		assertEquals(Status.Hidden, batch.getAllImages().stream().filter(image -> image.isOriginalDocument.get()).findFirst().get().status.get());
		// the thumbnails, grouped by patient file
		assertEquals(batch.getVisibleImages(), references(frame));
		// Reads the Swing labels on the event thread and keeps those whose text starts with
		// "Patient File ", in component order.
		List<String> groups = edt(() -> all(frame, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Patient File ")).stream()
				.map(JLabel::getText).collect(Collectors.toList()));
		// The labels must follow the order of the stored patient files, not just name the same
		// ones.
		assertEquals(batch.getPatientFiles().stream().map(file -> "Patient File " + file.getId()).collect(Collectors.toList()), groups);
		// the work folder and its log move to import/successes once every step has ended
		Path successes = Paths.get(System.getProperty("config.dir"), "import", "successes");
		// Polls until the walk finds the folder; try-with-resources closes the stream that
		// Files.walk holds open on the directories.
		Path split = waitFor(() -> {
			try (Stream<Path> paths = Files.walk(successes)) {
				return paths.filter(path -> path.endsWith("twoperfile-dir")).findFirst().orElse(null);
			}
		});
		// The import log lies beside the work folder, not inside it.
		assertTrue(Files.exists(split.resolveSibling("log.txt")));
	}

	@Test
	public void aBlankPageBetweenPagesStartsANewPatientFileAndIsNotStored() throws Exception {
		JFrame frame = createWindow();
		long id = create(frame, "Blank Page", 4, 2);
		// In "xx_xx" the "_" is the blank page that separates the two pairs.
		scan(frame, "TIFF File Scanner", tiff("separated", "xx_xx"));
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(id, 0);
		assertEquals("[[1, 2], [1, 2]]", pageNumbers(batch));
		// Four pages plus the hidden original make five, so the blank separator is not stored as
		// an image.
		assertEquals(5, batch.getAllImages().size());
	}

	static String pageNumbers(ScanBatch batch) {
		// Builds one list of page numbers per patient file; the toString of the nested lists gives
		// the string form the tests compare against.
		return batch.getPatientFiles().stream().map(file -> file.getVisibleImages().stream().map(ScannedImage::getPageNumber)
				.collect(Collectors.toList())).collect(Collectors.toList()).toString();
	}
}
