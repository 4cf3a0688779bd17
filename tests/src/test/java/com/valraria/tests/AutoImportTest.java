package com.valraria.tests;

import static com.valraria.tests.ViewScanTest.edt;
import static com.valraria.tests.ViewScanTest.find;
import static com.valraria.tests.ViewScanTest.select;
import static com.valraria.tests.ViewScanTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.ImporterDirectories;
import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.chrono.DateOnly;
import net.model3.guice.DependencyInjector;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;

/** Job 13: the Import tab queues a batch for a coder; FileMonitor (polling every 15 s) creates, imports and finishes it. */
public class AutoImportTest {

	static JFrame window;
	static ImporterDirectories dirs;
	static File first, second;

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
		window = createBatchWindow();
		dirs = DependencyInjector.getInstance(ImporterDirectories.class);
		File dir = Files.createTempDirectory("auto-import").toFile();
		first = ViewScanTest.tiff(new File(dir, "first.tif"), 2);
		second = ViewScanTest.tiff(new File(dir, "second.tif"), 2);
	}

	@Test
	public void aQueuedTwoFileBatchBecomesAFinishedBatchWithItsPatientFiles() throws Exception {
		JPanel tab = tab(window, "Import");
		select(window, "CHAM - Champlain Anesthesia Partners");
		waitFor(() -> find(tab, javax.swing.JComboBox.class, "AAL - Albany Anesthesia"));
		select(window, "AAL - Albany Anesthesia");
		waitFor(() -> find(tab, javax.swing.JComboBox.class, "HAIP - Hudson Albany Inpatient"));
		for (String item : new String[] { "HAIP - Hudson Albany Inpatient", "1 - Anesthesia Charges", "Casey Coder", "2 Page per Patient File" }) {
			select(window, item);
		}
		edt(() -> {
			find(tab, TextFieldDateOnlyChooser.class, null).setValue(new DateOnly());
			return null;
		});
		AbstractButton choose = find(tab, AbstractButton.class, "Choose File");
		SwingUtilities.invokeLater(choose::doClick);
		JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, null));
		edt(() -> {
			chooser.setSelectedFiles(new File[] { first, second });
			chooser.approveSelection();
			return null;
		});
		List<Long> before = batchIds();
		edt(() -> {
			find(tab, AbstractButton.class, "Import").doClick();
			return null;
		});
		String name = "--2_NA_CHAM_AAL_HAIP_" + new SimpleDateFormat("yyMMdd").format(new Date()) + "_1";
		File queued = dirs.createBatchQueue.subDirectory("coder1").asFile().listFiles()[0];
		assertTrue(queued.getName(), queued.getName().matches("\\d+" + name));

		JLabel batchesWaiting = (JLabel) ((JPanel) tab(window, "Progress")).getComponent(1);
		await(() -> "1".equals(batchesWaiting.getText()));
		File done = await(() -> moved(dirs.successes.asFile(), queued.getName()));
		assertTrue(new File(done, "0").exists() && new File(done, "1").exists());
		List<Long> created = batchIds();
		created.removeAll(before);
		assertEquals(1, created.size());
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(created.get(0), 0);
		assertEquals(Stage.CodingQueue.get(), batch.stage.get());
		assertEquals("coder1", batch.coder.get().loginName.get());
		assertEquals("HAIP", batch.location.get().id.get());
		assertEquals(Integer.valueOf(2), batch.expectedVisitCount.get());
		assertEquals(2, batch.getPatientFiles().size());
		for (PatientFile patientFile : batch.getPatientFiles()) {
			assertEquals(2, patientFile.getVisibleImages().size());
		}
		await(() -> "0".equals(batchesWaiting.getText()));
	}

	@Test
	public void aQueueEntryWithABadNameGoesToErrorsWithErrorsLog() throws Exception {
		File entry = new File(dirs.createBatchQueue.subDirectory("coder2").asFile(), "not-a-batch.tif");
		Files.copy(first.toPath(), entry.toPath());
		File error = await(() -> moved(dirs.errors.asFile(), entry.getName()));
		assertTrue(!entry.exists());
		String log = Files.readString(new File(error.getParentFile(), "errors.log").toPath());
		assertTrue(log, log.contains("ArrayIndexOutOfBoundsException"));
	}

	/** Opens Create Scan Batch as the helper window's button does (this starts the FileMonitor) and returns its window. */
	static JFrame createBatchWindow() throws Exception {
		DependencyInjector.getInstance(PanelPopupHelper.class).showCreateScanBatchPanel();
		return edt(() -> {
			JFrame newest = null;
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JFrame && "Create New Scan Batch".equals(((JFrame) w).getTitle())) {
					newest = (JFrame) w;
				}
			}
			return newest;
		});
	}

	/** Shows the tab and returns its panel. */
	static JPanel tab(JFrame frame, String title) throws Exception {
		return edt(() -> {
			JTabbedPane tabs = find(frame, JTabbedPane.class, null);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			return (JPanel) tabs.getSelectedComponent();
		});
	}

	/** Waits up to 2 minutes (a FileMonitor poll and an import) for a non-null, non-false answer. */
	static <T> T await(Callable<T> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(250)) {
			T answer = condition.call();
			if (answer != null && !Boolean.FALSE.equals(answer)) {
				return answer;
			}
		}
		throw new AssertionError("timed out");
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

	static List<Long> batchIds() {
		List<Long> ids = new ArrayList<Long>();
		for (ScanBatch batch : ClientScanningDao.Impl.get().selectAll(ScanBatch.class)) {
			ids.add(batch.getId());
		}
		return ids;
	}
}
