/*
 * Shares one batch scanned once for the class, three pages at two per patient file, so it has
 * files of two pages and one page. The tests add a one-page TIFF to a chosen patient file, either
 * through the Stragglers tab of a new create window or by dropping a named file into the straggler
 * queue. They also check the messages the form shows for a wrong, mismatched or unauthorised
 * patient file. visible() reloads the batch each time, so the waits see what the server has stored
 * rather than the cached batch field.
 */
package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.ImporterDirectories;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 14: the Stragglers tab and the straggler queue import pages into an existing patient file. */
public class StragglerTest extends Gui {

	/**
	 * Set once in start() and read by every test, so each test must leave it usable for the
	 * others.
	 */
	static ScanBatch batch;
	static File page;

	@BeforeClass
	public static void start() throws Exception {
		page = tiff("page", "x");
		// two patient files of 2 and 1 pages
		batch = StandInServer.scannedBatch(StandInServer.newBatch("1"), 3, 2);
	}

	@Test
	public void theStragglersTabImportsAPageIntoTheNamedPatientFile() throws Exception {
		// The second patient file holds one page, so one straggler brings it to two.
		Long target = batch.getPatientFiles().get(1).getId();
		click(fill(batch.getId(), target), "Import Straggler");
		chooseFiles(page);
		// The longer wait form gives the import time to finish, and the imported page is appended
		// after the existing page 1 as page 2.
		List<ScannedImage> images = waitFor(120, () -> visible(target).size() == 2 ? visible(target) : null);
		assertEquals(Integer.valueOf(2), images.get(1).getPageNumber());
	}

	@Test
	public void aWrongMismatchedOrForeignPatientFileShowsItsMessage() throws Exception {
		Long patientFile = batch.getPatientFiles().get(0).getId();
		// This id is expected to name no patient file at all.
		assertTrue(rejected(batch.getId(), 99999999L, "Invalid Patient File Number"));
		// A batch id one above the real one does not own this patient file, so the pair is
		// rejected.
		assertTrue(rejected(batch.getId() + 1, patientFile, "Scan Batch and Patient File do not match"));
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		ScanBatch stored = dao.loadScanBatch(batch.getId(), 0);
		// Moves the stored batch to another location so that coder1, logged in next, is expected
		// to lack access to its patient files.
		stored.location.set(Location.fetchByPk("CHAM", "AAL", "HOLD"));
		dao.update(stored);
		StandInServer.login("coder1", "coder1pw");
		try {
			assertTrue(rejected(batch.getId(), patientFile, "User is not authorized to this Patient File"));
		}
		finally {
			// Restores the admin session even if the assertion fails, so the tests that follow run
			// as admin.
			StandInServer.login("admin", "admin1");
		}
	}

	@Test
	public void aFileInTheStragglerQueueAddsItsPagesToThePatientFileItNames() throws Exception {
		// the create window's start starts the FileMonitor
		createWindow();
		Long target = batch.getPatientFiles().get(0).getId();
		ImporterDirectories dirs = DependencyInjector.getInstance(ImporterDirectories.class);
		// The patient file id is embedded in the file name, and the queue is expected to route the
		// pages by it.
		String name = "1--scan_" + target + "_page.tif";
		Files.copy(page.toPath(), new File(dirs.stragglerQueue.asFile(), name).toPath());
		// The first patient file has two pages, so the straggler brings it to three.
		waitFor(120, () -> visible(target).size() == 3);
		// The queued file is expected to be moved to the successes folder once its import ends.
		waitFor(120, () -> AutoImportTest.moved(dirs.successes.asFile(), name));
	}

	/** Fills the Stragglers tab of a new create window with the numbers and picks the TIFF File Scanner. */
	static JPanel fill(Long batchId, Long patientFileId) throws Exception {
		// Each call opens a fresh create window, so the values never carry over from an earlier
		// form.
		JPanel tab = tab(createWindow(), "Stragglers");
		set(tab, "Batch Number", String.valueOf(batchId));
		set(tab, "Patient File Number", String.valueOf(patientFileId));
		// This choice decides which file chooser the Import Straggler button opens.
		choose(tab, "Scanner", "TIFF File Scanner");
		return tab;
	}

	/** Presses Import Straggler with the numbers and tells whether the form shows the message instead. */
	static boolean rejected(Long batchId, Long patientFileId, String message) throws Exception {
		JPanel tab = fill(batchId, patientFileId);
		return edt(() -> {
			// doClick runs the button's handlers at once on the event thread, so the label lookup
			// that follows in the same block already sees any message they added.
			find(tab, AbstractButton.class, "Import Straggler").doClick();
			return find(tab, JLabel.class, message) != null;
		});
	}

	static List<ScannedImage> visible(Long patientFileId) {
		// Compares the ids with equals, since patientFileId holds boxed values.
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getVisibleImages().stream()
				.filter(image -> patientFileId.equals(image.patientFileId.get())).collect(Collectors.toList());
	}
}
