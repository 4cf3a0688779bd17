/*
 * Drives the Import tab end to end: it picks the import options, chooses eleven files and places
 * them, then checks that the entry lands in coder1's create-batch queue. It then waits for
 * FileMonitor to report the batch as waiting, move the entry to a timestamped successes directory
 * and create exactly one new batch on the server. That batch is reloaded and checked for stage,
 * coder, location, visit count and patient file sizes. The other tests check the preselected
 * indexing option and that a queue entry with a bad name is moved to the errors directory beside
 * an errors.log. The directories and one TIFF are set up once and shared by all tests.
 */
package com.valraria.tests;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.ImporterDirectories;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.chrono.DateOnly;
import net.model3.guice.DependencyInjector;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;

/** Job 13: the Import tab queues a batch for a coder; FileMonitor (polling every 15 s) creates, imports and finishes it. */
public class AutoImportTest extends Gui {

	/**
	 * Resolved once through the injector; the create-batch queue, successes and errors directories
	 * all come from it.
	 */
	static ImporterDirectories dirs;
	/**
	 * A single TIFF made once and only copied, so the bad-name test can drop a file into a queue
	 * without rebuilding it.
	 */
	static File pages;

	@BeforeClass
	public static void start() throws Exception {
		dirs = DependencyInjector.getInstance(ImporterDirectories.class);
		pages = tiff("pages", "xx");
	}

	@Test
	public void aQueuedElevenFileBatchBecomesAFinishedBatchWithItsPatientFiles() throws Exception {
		// the create window's start starts the FileMonitor
		JFrame window = createWindow();
		JPanel tab = tab(window, "Import");
		for (String item : new String[] { "1 - Anesthesia Charges", "Casey Coder", "Blank Page", "Duplex" }) {
			choose(tab, null, item);
		}
		edt(() -> {
			find(tab, TextFieldDateOnlyChooser.class).setValue(new DateOnly());
			return null;
		});
		click(tab, "Choose File");
		// duplex: fronts with blank backs; in file 10 a blank sheet starts the second patient file
		File[] files = new File[11];
		for (int i = 0; i < 11; i++) {
			files[i] = tiff("file" + i, i < 10 ? "x_" : "__x_");
		}
		chooseFiles(files);
		// Batch ids before the import, so that removing them later leaves only the batch this
		// import created.
		List<Long> before = StandInServer.batchIds();
		place(tab, "Location of Service", "Import");
		// The date part is today in yyMMdd form, so this expected name only holds on the day the
		// test runs.
		String name = "--B_Duplex_CHAM_AAL_HAIP_" + new SimpleDateFormat("yyMMdd").format(new Date()) + "_1";
		// Takes the first entry of coder1's queue, which relies on this test being the only one
		// that queues for coder1.
		File queued = dirs.createBatchQueue.subDirectory("coder1").asFile().listFiles()[0];
		assertTrue(queued.getName(), queued.getName().matches("\\d+" + name));

		// The label at index 1 of the Progress tab is read as the count of waiting batches.
		JLabel batchesWaiting = (JLabel) tab(window, "Progress").getComponent(1);
		waitFor(120, () -> "1".equals(batchesWaiting.getText()));
		// moved returns null until the entry shows up in one of the success directories, so this
		// polls until FileMonitor has moved it.
		File done = waitFor(120, () -> moved(dirs.successes.asFile(), queued.getName()));
		// Entries 0 and 10 are the first and last of the eleven chosen files, so both ends of the
		// selection were kept.
		assertTrue(new File(done, "0").exists() && new File(done, "10").exists());
		List<Long> created = StandInServer.batchIds();
		created.removeAll(before);
		assertEquals(1, created.size());
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(created.get(0), 0);
		assertEquals(Stage.CodingQueue.get(), batch.stage.get());
		assertEquals("coder1", batch.coder.get().loginName.get());
		assertEquals("HAIP", batch.location.get().id.get());
		// Two visits match the two patient files checked next.
		assertEquals(Integer.valueOf(2), batch.expectedVisitCount.get());
		// the files in selection order, 0 to 10
		assertEquals(List.of(10, 1), batch.getPatientFiles().stream().map(file -> file.getVisibleImages().size()).collect(toList()));
		waitFor(120, () -> "0".equals(batchesWaiting.getText()));
	}

	@Test
	public void thePreselectedBlankPageLetsTheFeederBeChosen() throws Exception {
		JPanel tab = tab(createWindow(), "Import");
		assertEquals("Blank Page", edt(() -> Gui.<JComboBox<?>> labelled(tab, "Indexing").getSelectedItem()));
		assertTrue(edt(() -> Gui.<JComboBox<?>> labelled(tab, "Duplex Type").isEnabled()));
	}

	@Test
	public void aQueueEntryWithABadNameGoesToErrorsWithErrorsLog() throws Exception {
		createWindow();
		File entry = new File(dirs.createBatchQueue.subDirectory("coder2").asFile(), "not-a-batch.tif");
		// Files.copy throws if the target already exists, so a leftover entry from an earlier run
		// would fail this step.
		Files.copy(pages.toPath(), entry.toPath());
		File error = waitFor(120, () -> moved(dirs.errors.asFile(), entry.getName()));
		// The entry is gone from the queue, so it was moved rather than copied.
		assertTrue(!entry.exists());
		// errors.log sits in the same timestamped directory as the moved entry.
		String log = Files.readString(new File(error.getParentFile(), "errors.log").toPath());
		assertTrue(log, log.contains("ArrayIndexOutOfBoundsException"));
	}

	/** The entry of that name in a timestamped directory of successes or errors. */
	static File moved(File parent, String name) {
		for (File dir : parent.listFiles()) {
			if (new File(dir, name).exists()) {
				return new File(dir, name);
			}
		}
		return null;
	}
}
