package com.valraria.tests;

import static org.junit.Assert.assertEquals;

import javax.swing.JFrame;

import org.junit.Test;

import com.valraria.corp.PatientFile;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

/** Job 10: Finished checks the counts and moves the batch on with the chosen user; Cancel and Close. */
public class FinishScanBatchTest extends Gui {

	@Test
	public void finishedRefusesWrongCountsThenMovesTheBatchToCodingWithTheChosenUser() throws Exception {
		JFrame frame = createWindow();
		long id = create(frame, "1 Page per Patient File", 2, 2);
		scan(frame, "TIFF File Scanner", tiff("finished", "xx"));
		set(frame, "Number of Pages:", "3");
		click(frame, "Finished");
		assertEquals("Expected 3 and 2 image(s) have been scanned.", answer(null));
		assertEquals(Stage.ScanningInProgress.get(), stage(id));

		// removing page 2 empties its patient file, which does not count
		ViewScanTest.popup(frame, references(frame).get(1), "Remove Image(s)");
		set(frame, "Number of Pages:", "1");
		click(frame, "Finished");
		assertEquals("Expected 2 and 1 patient file(s) have been scanned.", answer(null));
		set(frame, "Number of Patient Files:", "1");
		click(frame, "Finished");
		// the scan window closes and a new create window opens
		waitFor(() -> !frame.isShowing() && window(Create) != null);
		waitFor(() -> Stage.CodingQueue.get().equals(stage(id)));
		PatientFile patientFile = ClientScanningDao.Impl.get().loadScanBatch(id, 0).getPatientFiles().get(0);
		assertEquals(Stage.CodingQueue.get(), patientFile.getStage());
		// the rule's default user, as Next User showed it
		assertEquals("coder1", patientFile.user.get().getLoginName());
	}

	@Test
	public void cancelCancelsANewBatchAndCloseLeavesAnExistingOneAsItWas() throws Exception {
		JFrame frame = createWindow();
		long created = create(frame, "None", 1, 1);
		click(frame, "Cancel");
		waitFor(() -> Stage.Canceled.get().equals(stage(created)));
		// a new create window takes the place of the scan window
		JFrame next = waitFor(() -> frame.isShowing() ? null : window(Create));

		long existing = create(next, "None", 1, 1);
		closeAll();
		JFrame scan = scanWindow("Indexing", existing);
		click(scan, "Close");
		waitFor(() -> !scan.isShowing());
		assertEquals(Stage.ScanningInProgress.get(), stage(existing));
	}

	@Test
	public void cancelWithTheDateClearedStillCancelsTheNewBatch() throws Exception {
		JFrame frame = createWindow();
		long id = create(frame, "None", 1, 1);
		set(frame, "Date:", "");
		click(frame, "Cancel");
		waitFor(() -> Stage.Canceled.get().equals(stage(id)));
	}

	static Stage stage(long batchId) {
		return ClientScanningDao.Impl.get().loadScanBatch(batchId, 0).stage.get();
	}
}
