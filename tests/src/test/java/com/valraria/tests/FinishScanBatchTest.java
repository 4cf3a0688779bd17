package com.valraria.tests;

import static com.valraria.tests.CreateScanBatchTest.click;
import static com.valraria.tests.CreateScanBatchTest.create;
import static com.valraria.tests.CreateScanBatchTest.open;
import static com.valraria.tests.ViewScanTest.edt;
import static com.valraria.tests.ViewScanTest.find;
import static com.valraria.tests.ViewScanTest.waitFor;
import static com.valraria.tests.ViewScanTest.window;
import static org.junit.Assert.assertEquals;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.corp.PatientFile;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

/** Job 10: Finished checks the counts and moves the batch on with the chosen user; Cancel and Close. */
public class FinishScanBatchTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
	}

	@After
	public void close() throws Exception {
		CreateScanBatchTest.closeAll();
	}

	@Test
	public void finishedRefusesWrongCountsThenMovesTheBatchToCodingWithTheChosenUser() throws Exception {
		JFrame frame = open();
		long id = create(frame, "None", 1, 1);
		ScanTiffFilesTest.scan(frame, ScanTiffFilesTest.tiff("finished", "x"));
		CreateScanBatchTest.set(frame, "Number of Pages:", "2");
		click(frame, "Finished");
		JOptionPane message = waitFor(() -> find(null, JOptionPane.class, null));
		assertEquals("Expected 2 and 1 image(s) have been scanned.", message.getMessage());
		edt(() -> SwingUtilities.getWindowAncestor(message)).dispose();
		assertEquals(Stage.ScanningInProgress.get(), stage(id));

		CreateScanBatchTest.set(frame, "Number of Pages:", "1");
		click(frame, "Finished");
		// the scan window closes and a new create window opens
		waitFor(() -> !frame.isShowing() && window(CreateScanBatchTest.Title) != null);
		waitFor(() -> Stage.CodingQueue.get().equals(stage(id)));
		PatientFile patientFile = ClientScanningDao.Impl.get().loadScanBatch(id, 0).getPatientFiles().get(0);
		assertEquals(Stage.CodingQueue.get(), patientFile.getStage());
		// the rule's default user, as Next User showed it
		assertEquals("coder1", patientFile.user.get().getLoginName());
	}

	@Test
	public void cancelCancelsANewBatchAndCloseLeavesAnExistingOneAsItWas() throws Exception {
		JFrame frame = open();
		long created = create(frame, "None", 1, 1);
		click(frame, "Cancel");
		waitFor(() -> Stage.Canceled.get().equals(stage(created)));
		// a new create window takes the place of the scan window
		JFrame next = waitFor(() -> frame.isShowing() ? null : window(CreateScanBatchTest.Title));

		long existing = create(next, "None", 1, 1);
		CreateScanBatchTest.closeAll();
		JFrame helper = CreateScanBatchTest.helper();
		CreateScanBatchTest.set(helper, "Batch Id", String.valueOf(existing));
		click(helper, "Indexing");
		JFrame scan = waitFor(() -> window("Scanning Panel for Batch " + existing));
		click(scan, "Close");
		waitFor(() -> !scan.isShowing());
		assertEquals(Stage.ScanningInProgress.get(), stage(existing));
	}

	static Stage stage(long batchId) {
		return ClientScanningDao.Impl.get().loadScanBatch(batchId, 0).stage.get();
	}
}
