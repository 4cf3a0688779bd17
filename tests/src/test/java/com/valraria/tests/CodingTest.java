/*
 * Exercises the coding window. Each test builds a fresh batch with StandInServer.newBatch and uses
 * coded to scan it into patient files and finish it into coding. It opens the first file with the
 * helper window's Coding button, drives the window as a user would, and reloads the stored batch
 * through ClientScanningDao to check charges, stages, notes, history and splits. The helpers
 * coded, open, stored and type are shared by every test. One test logs in as another user and
 * restores admin in a finally block. Another replaces the RepaintManager for a while to record
 * which threads repaint the window.
 */
package com.valraria.tests;

import static com.valraria.tests.StandInServer.newBatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;

import org.jdesktop.swingx.JXTaskPane;
import org.junit.Test;

import com.valraria.client.scanning.gui.ChargeEntryPanel;
import com.valraria.client.scanning.gui.Magnifier;
import com.valraria.client.scanning.gui.RegexFilterTextfield;
import com.valraria.client.scanning.gui.TextFieldWithPopup;
import com.valraria.client.scanning.gui.WorkflowNotePanel;
import com.valraria.corp.CodingCharge;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.PatientFile;
import com.valraria.corp.PatientFileTransaction;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.WorkflowNote;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.util.UserContext;

/** Job 12: coding a patient file in the coding window the helper window's "Coding" button opens. */
public class CodingTest extends Gui {

	@Test
	public void aChargeEnteredAndFinishedIsStoredWithItsCodes() throws Exception {
		// Four pages at two per file give two patient files and an expected visit count of 4 / 2 =
		// 2.
		ScanBatch batch = coded(newBatch("1"), 4, 2);
		JFrame frame = open(batch);
		type(frame, "Proc", "42415");
		type(frame, "Dia", "z01.818");
		type(frame, "Mod", "AA");
		type(frame, "Ref Doctor", "R100");
		type(frame, "MRN", "M100");
		click(frame, "Enter");
		click(frame, "Finish");
		click(null, "Okay");
		// stored reloads the whole batch on each poll, so the loop sees the stage change once
		// Finish has reached the store.
		PatientFile file = waitFor(() -> stored(batch, 0).getStage().equals(Stage.DataEntryQueue.get()) ? stored(batch, 0) : null);
		assertEquals("entry1", file.user.get().getLoginName());
		CodingCharge charge = file.getCharges().get(0);
		// The diagnosis was typed in lower case and is stored upper case; the ASA code, doctor and
		// location were never typed.
		assertEquals(List.of("42415", "00102", "Z01.818", "AA", "D100", "HAIP", "R100", "M100"), List.of(charge.procedureCode.get(), charge.asaProcedureCode.get(),
				charge.diagnosis1Code.get(), charge.modifier1Code.get(), charge.doctorId.get(), charge.locationId.get(), charge.referralId.get(), charge.medicalRecordNum.get()));
		// Sequence 1 marks the file's first charge; the store tells charges apart by patient file
		// and sequence.
		assertEquals(List.of(1, 5, 6), List.of(charge.sequence.get(), charge.procedureBaseUnits.get(), charge.asaProcedureBaseUnits.get()));
		// The charge is tied to the first visible image, the page shown when it was entered.
		assertEquals(file.getVisibleImages().get(0), charge.image.get());
		waitFor(() -> !frame.isDisplayable());
	}

	@Test
	public void badCodesShowTheirMessagesAndNothingIsStored() throws Exception {
		// Two pages at two per file give a single patient file.
		ScanBatch batch = coded(newBatch("1"), 2, 2);
		JFrame frame = open(batch);
		type(frame, "Proc", "99999");
		type(frame, "Mod", "ZZ");
		type(frame, "LOS", "HAOP");
		type(frame, "Doctor", "D101");
		click(frame, "Enter");
		waitFor(() -> !messages(frame).isEmpty());
		// MRN was never typed, so the required-field message comes last, after the three lookup
		// failures.
		assertEquals(List.of("Procedure 99999 not found.", "Modifier ZZ not found.", "LOS / Doctor combination is not valid", "MRN is required"),
				messages(frame));
		click(frame, "Finish");
		waitFor(() -> !frame.isDisplayable());
		PatientFile file = stored(batch, 0);
		assertTrue(file.getCharges().isEmpty());
		// After a failed Enter, Finish closes the window, but the file stays in CodingQueue with
		// no charge.
		assertEquals(Stage.CodingQueue.get(), file.getStage());
	}

	@Test
	public void aNoteIsStoredByF8WhichGoesToTheNextPatientFile() throws Exception {
		// Two patient files, so F8 has a next file to move to.
		ScanBatch batch = coded(newBatch("1"), 4, 2);
		JFrame frame = open(batch);
		edt(() -> {
			WorkflowNotePanel notes = find(frame, WorkflowNotePanel.class);
			// Note type index 0 is stored with type id 30, as checked below.
			notes.getNoteTypeCB().setSelectedIndex(0);
			notes.getNoteTF().setText("Which anesthesia code?");
			return null;
		});
		click(frame, "Enter Note");
		// Robot keys go to the focused window, so the frame must be active before F8 is pressed.
		waitFor(frame::isActive);
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_F8);
		robot.keyRelease(KeyEvent.VK_F8);
		click(null, "Yes");
		// The window's label starts with the second file's id once F8 has moved on.
		String next = "Batch " + batch.getId() + " Patient File " + batch.getPatientFiles().get(1).getId();
		waitFor(() -> find(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith(next)));
		WorkflowNote note = waitFor(() -> stored(batch, 0).getNotes().isEmpty() ? null : stored(batch, 0).getNotes().get(0));
		assertEquals("Which anesthesia code?", note.getText());
		assertEquals("30", note.getType().id.get());
		// The first file is handed to the logged-in user.
		assertEquals(UserContext.Impl.get().getUser(), stored(batch, 0).user.get());
	}

	@Test
	public void updateStageMovesThePatientFileAndRecordsAHistoryRow() throws Exception {
		ScanBatch batch = coded(newBatch("1"), 2, 2);
		JFrame frame = open(batch);
		click(frame, "Update Stage");
		click(null, "Okay");
		// data entry for a file that needs coding yet has no charges asks first
		click(null, "Yes");
		// Two history rows: one from finishing the batch into coding and one from Update Stage,
		// because each stage move adds a transaction.
		PatientFile file = waitFor(() -> stored(batch, 0).getTransactions().size() == 2 ? stored(batch, 0) : null);
		PatientFileTransaction history = file.getTransactions().get(1);
		assertEquals(Stage.DataEntryQueue.get(), file.getStage());
		assertEquals("entry1", file.user.get().getLoginName());
		assertEquals(Stage.DataEntryQueue.get(), history.getStage());
		assertEquals("entry1", history.dataEntryUser.get().getLoginName());
		// The history row records the logged-in caller as its creator, not the user the file is
		// handed to.
		assertEquals("admin", history.creationUser.get().getLoginName());
		// Unlike Finish, Update Stage leaves the window open.
		assertTrue(frame.isShowing());
	}

	@Test
	public void splittingAFileOfFourPagesAfterPage2GivesTwoFilesOfTwoPages() throws Exception {
		// Four pages at four per file give one patient file of four pages.
		ScanBatch batch = coded(newBatch("1"), 4, 4);
		// Taken from the copy loaded before the split, so the images' ids can be compared after
		// they move.
		List<ScannedImage> pages = batch.getPatientFiles().get(0).getVisibleImages();
		JFrame frame = open(batch);
		click(frame, "Next >");
		click(frame, "Next >");
		waitFor(() -> find(frame, JLabel.class, "Page 3 of 4"));
		// The split happens at the page shown, 3, so pages 3 and 4 are renumbered as 3 - 3 + 1 = 1
		// and 4 - 3 + 1 = 2.
		click(frame, "New Patient File");
		click(null, "Yes");
		ScanBatch split = waitFor(() -> {
			ScanBatch loaded = ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
			return loaded.getPatientFiles().size() == 2 ? loaded : null;
		});
		for (PatientFile file : split.getPatientFiles()) {
			assertEquals(2, file.getVisibleImages().size());
			assertEquals(Stage.CodingQueue.get(), file.getStage());
		}
		// pages 3 and 4 become pages 1 and 2 of the new file
		for (int page = 1; page <= 2; page++) {
			ScannedImage moved = split.getPatientFiles().get(1).getVisibleImages().get(page - 1);
			// Page 1 of the new file is index 2 of the original list, its third page.
			assertEquals(pages.get(page + 1).getId(), moved.getId());
			assertEquals(page, (int) moved.getPageNumber());
		}
		waitFor(() -> !frame.isShowing());
	}

	@Test
	public void aChargeOnTheFileThatF4SplitOffIsStoredOnFinish() throws Exception {
		ScanBatch batch = coded(newBatch("1"), 4, 4);
		JFrame frame = open(batch);
		click(frame, "Next >");
		click(frame, "Next >");
		// Both the page label and focus are needed before the Robot sends F4.
		waitFor(() -> find(frame, JLabel.class, "Page 3 of 4") != null && frame.isActive());
		// the threads that change what the window shows, from the key to the new file shown
		Set<String> painters = ConcurrentHashMap.newKeySet();
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				// A trailing dash and digits are removed, so AWT-EventQueue-0 is recorded as
				// AWT-EventQueue.
				painters.add(Thread.currentThread().getName().replaceAll("-\\d+$", ""));
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_F4);
		robot.keyRelease(KeyEvent.VK_F4);
		click(null, "Yes");
		click(null, "Okay");
		click(null, "Yes");
		// The split-off file is the second in the batch; until it exists, the stream yields null
		// and the wait goes on.
		PatientFile split = waitFor(() -> ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getPatientFiles().stream().skip(1).findFirst().orElse(null));
		waitFor(() -> find(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Batch " + batch.getId() + " Patient File " + split.getId())));
		// The recording manager is removed before typing, so only repaints from F4 until the new
		// file is shown are counted.
		RepaintManager.setCurrentManager(null);
		assertEquals(Set.of("AWT-EventQueue"), painters);
		type(frame, "Proc", "42415");
		type(frame, "Dia", "z01.818");
		type(frame, "MRN", "M100");
		click(frame, "Enter");
		click(frame, "Finish");
		click(null, "Okay");
		// The charge belongs to the split-off file at index 1, not the original.
		assertEquals("42415", waitFor(() -> stored(batch, 1).getCharges().isEmpty() ? null : stored(batch, 1).getCharges().get(0).procedureCode.get()));
	}

	@Test
	public void aPatientNumberEnteredAloneIsStoredOnFinish() throws Exception {
		ScanBatch batch = coded(newBatch("1"), 2, 2);
		JFrame frame = open(batch);
		rightClick(edt(() -> find(frame, Magnifier.class)), "Enter Patient #");
		JDialog selector = waitFor(() -> find(null, JDialog.class));
		JTextField search = edt(() -> find(selector, JTextField.class));
		edt(() -> {
			search.setText("Sample");
			// A typed newline runs the search in the selector dialog.
			search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
			return null;
		});
		JTable table = waitFor(() -> {
			JTable rows = find(selector, JTable.class);
			return rows.getRowCount() > 0 ? rows : null;
		});
		edt(() -> {
			// A click count of 2 makes this a double-click on the first row.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		click(frame, "Finish");
		click(null, "Okay");
		click(null, "Yes");
		// Number and last name are joined; the wait lasts while the number is still null.
		assertEquals("100201 Sample", waitFor(() -> stored(batch, 0).patientNumber.get() == null ? null : stored(batch, 0).patientNumber.get() + " " + stored(batch, 0).patientLastName.get()));
	}

	@Test
	public void theUsersPermissionAndTheCompanysSettingsShapeChargeEntry() throws Exception {
		// A batch of company 3, with that company's location and doctor instead of the defaults.
		ScanBatch run = newBatch("3");
		run.setLocation(Location.fetchByPk("LKWD", "AMB", "LBAS"));
		run.doctor.set(Doctor.fetchByPk("LKWD", "AMB", "D300"));
		JFrame ambulance = open(coded(run, 1, 1));
		// This company's charge entry shows Transport Reason and has no MRN field.
		assertTrue(edt(() -> find(ambulance, JLabel.class, "Transport Reason") != null && find(ambulance, JLabel.class, "MRN") == null));
		ScanBatch batch = coded(newBatch("1"), 1, 1);
		// Later tests expect admin, so the finally block logs admin back in even if an assertion
		// fails.
		StandInServer.login("scan1", "scan1pw");
		try {
			JFrame frame = open(batch);
			// Without the right to enter charges, scan1 gets no charge entry panel but can still
			// enter notes.
			assertNull(edt(() -> find(frame, ChargeEntryPanel.class)));
			assertNotNull(edt(() -> find(frame, AbstractButton.class, "Enter Note")));
		}
		finally {
			StandInServer.login("admin", "admin1");
		}
	}

	@Test
	public void aChargeWhoseCheckFailsWithAnErrorIsNotEntered() throws Exception {
		JFrame frame = open(coded(newBatch("1"), 2, 2));
		type(frame, "Proc", "42415");
		type(frame, "MRN", "M100");
		type(frame, "TPF", "3000000000");
		click(frame, "Enter");
		answer("Update Error");
		// The failed check adds no charge, and the typed procedure stays in the field.
		assertEquals("0 Charges", edt(() -> find(frame, JXTaskPane.class, p -> p.getTitle().endsWith("Charges")).getTitle()));
		assertEquals("42415", edt(() -> Gui.<TextFieldWithPopup> labelled(find(frame, ChargeEntryPanel.class), "Proc").getText()));
	}

	/** The batch scanned (perFile pages to a patient file) and finished to coding, as stored. */
	static ScanBatch coded(ScanBatch batch, int pages, int perFile) throws Exception {
		StandInServer.scannedBatch(batch, pages, perFile);
		// Finishing with cancel false and newlyCreatedBatch true moves the files still being
		// scanned to the post-scanning stage; visits use integer division, so 4 pages at 4 per
		// file give 1.
		ClientScanningDao.Impl.get().finishScanBatch(batch.getId(), false, true, batch.dateOfService.get(), pages, pages / perFile, UserContext.Impl.get().getUser());
		// Reloaded so the returned batch carries its stored patient files and their ids.
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
	}

	/** Opens the coding window of the batch's first patient file by the helper window's "Coding" button. */
	static JFrame open(ScanBatch batch) throws Exception {
		fromHelper("Coding", batch.getId());
		// The window is found by its title, Coding followed by the first patient file's id.
		return waitFor(() -> window("Coding " + batch.getPatientFiles().get(0).getId()));
	}

	static PatientFile stored(ScanBatch batch, int index) {
		// Loads a fresh copy on every call, so a polling caller sees each change in the store.
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getPatientFiles().get(index);
	}

	/** Types into the field after the label in the charge entry panel, as a user does. */
	static void type(JFrame frame, String label, String text) throws Exception {
		set(edt(() -> find(frame, ChargeEntryPanel.class)), label, text);
	}

	@Test
	public void aLookupSearchThatIsNoRegexIsSearchedForAsText() throws Exception {
		JFrame frame = open(coded(newBatch("1"), 1, 1));
		JTextField proc = edt(() -> labelled(find(frame, ChargeEntryPanel.class), "Proc"));
		edt(() -> {
			// A double-click on the Proc field opens the procedure selector.
			proc.dispatchEvent(new MouseEvent(proc, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		JFrame popup = waitFor(() -> window("Select Procedure"));
		edt(() -> {
			// An unmatched parenthesis makes this an invalid Java regex, so it has to be treated
			// as plain text.
			find(popup, RegexFilterTextfield.class).getTextField().setText("gland(");
			return null;
		});
		assertEquals(0, (int) edt(() -> find(popup, JTable.class).getRowCount()));
	}
}
