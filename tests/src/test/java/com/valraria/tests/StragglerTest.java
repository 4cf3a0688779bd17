package com.valraria.tests;

import static com.valraria.tests.AutoImportTest.await;
import static com.valraria.tests.ViewScanTest.edt;
import static com.valraria.tests.ViewScanTest.find;
import static com.valraria.tests.ViewScanTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.FixedPageCountIndexer;
import com.valraria.client.scanning.ImportProcessor;
import com.valraria.client.scanning.ImportProcessorImpl;
import com.valraria.client.scanning.ImporterDirectories;
import com.valraria.client.scanning.TiffImageSource;
import com.valraria.corp.BatchType;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 14: the Stragglers tab and the straggler queue import pages into an existing patient file. */
public class StragglerTest {

	static JFrame window;
	static ScanBatch batch;
	static File page;

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
		window = AutoImportTest.createBatchWindow();
		File dir = Files.createTempDirectory("straggler").toFile();
		page = ViewScanTest.tiff(new File(dir, "page.tif"), 1);
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		batch = new ScanBatch();
		batch.setId(dao.nextControlNumber(ScanBatch.class));
		batch.setLocation(Location.fetchByPk("CHAM", "AAL", "HAIP"));
		batch.setBatchType(BatchType.fetchByPk("1"));
		batch.setStage(Stage.ScanningInProgress.get());
		dao.insert(batch);
		// two patient files of 2 and 1 pages
		new ImportProcessorImpl(DependencyInjector.get(), batch, new TiffImageSource(new net.model3.newfile.File(ViewScanTest.tiff(new File(dir, "pages.tif"), 3)), false),
				new FixedPageCountIndexer(2), null, false, new ImportProcessor.ListenerAdapter()).process();
		batch = dao.loadScanBatch(batch.getId(), 0);
	}

	@Test
	public void theStragglersTabImportsAPageIntoTheNamedPatientFile() throws Exception {
		Long target = batch.getPatientFiles().get(1).getId();
		JPanel tab = fill(batch.getId(), target);
		AbstractButton button = find(tab, AbstractButton.class, "Import Straggler");
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, null));
		edt(() -> {
			chooser.setSelectedFiles(new File[] { page });
			chooser.approveSelection();
			return null;
		});
		List<ScannedImage> images = await(() -> visible(target).size() == 2 ? visible(target) : null);
		assertEquals(Integer.valueOf(2), images.get(1).getPageNumber());
	}

	@Test
	public void aWrongMismatchedOrForeignPatientFileShowsItsMessage() throws Exception {
		Long patientFile = batch.getPatientFiles().get(0).getId();
		assertTrue(rejected(batch.getId(), 99999999L, "Invalid Patient File Number"));
		assertTrue(rejected(batch.getId() + 1, patientFile, "Scan Batch and Patient File do not match"));
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		ScanBatch stored = dao.loadScanBatch(batch.getId(), 0);
		stored.location.set(Location.fetchByPk("CHAM", "AAL", "HOLD"));
		dao.update(stored);
		StandInServer.login("coder1", "coder1pw");
		try {
			assertTrue(rejected(batch.getId(), patientFile, "User is not authorized to this Patient File"));
		}
		finally {
			StandInServer.login("admin", "admin1");
		}
	}

	@Test
	public void aFileInTheStragglerQueueAddsItsPagesToThePatientFileItNames() throws Exception {
		Long target = batch.getPatientFiles().get(0).getId();
		ImporterDirectories dirs = DependencyInjector.getInstance(ImporterDirectories.class);
		String name = "1--scan_" + target + "_page.tif";
		Files.copy(page.toPath(), new File(dirs.stragglerQueue.asFile(), name).toPath());
		await(() -> visible(target).size() == 3);
		await(() -> AutoImportTest.moved(dirs.successes.asFile(), name));
	}

	static JPanel fill(Long batchId, Long patientFileId) throws Exception {
		JPanel tab = AutoImportTest.tab(window, "Stragglers");
		edt(() -> {
			((JTextField) tab.getComponent(1)).setText(String.valueOf(batchId));
			((JTextField) tab.getComponent(3)).setText(String.valueOf(patientFileId));
			return null;
		});
		ViewScanTest.select(window, "TIFF File Scanner");
		return tab;
	}

	/** Presses Import Straggler with the numbers and tells whether the form shows the message instead. */
	static boolean rejected(Long batchId, Long patientFileId, String message) throws Exception {
		JPanel tab = fill(batchId, patientFileId);
		return edt(() -> {
			find(tab, AbstractButton.class, "Import Straggler").doClick();
			return shows(tab, message);
		});
	}

	static List<ScannedImage> visible(Long patientFileId) {
		List<ScannedImage> images = new ArrayList<ScannedImage>();
		for (ScannedImage image : ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getVisibleImages()) {
			if (patientFileId.equals(image.patientFileId.get())) {
				images.add(image);
			}
		}
		return images;
	}

	static boolean shows(Component c, String text) {
		if (c instanceof JLabel && c.isShowing() && text.equals(((JLabel) c).getText())) {
			return true;
		}
		if (c instanceof java.awt.Container) {
			for (Component child : ((java.awt.Container) c).getComponents()) {
				if (shows(child, text)) {
					return true;
				}
			}
		}
		return false;
	}
}
