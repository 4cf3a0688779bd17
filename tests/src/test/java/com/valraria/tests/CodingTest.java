package com.valraria.tests;

import static com.valraria.tests.ViewScanTest.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.FixedPageCountIndexer;
import com.valraria.client.scanning.ImportProcessor;
import com.valraria.client.scanning.ImportProcessorImpl;
import com.valraria.client.scanning.TiffImageSource;
import com.valraria.client.scanning.gui.ChargeEntryPanel;
import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.client.scanning.gui.WorkflowNotePanel;
import com.valraria.corp.BatchType;
import com.valraria.corp.CodingCharge;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.PatientFile;
import com.valraria.corp.PatientFileTransaction;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.WorkflowNote;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.util.UserContext;

import net.model3.chrono.DateOnly;
import net.model3.guice.DependencyInjector;

/** Job 12: coding a patient file in the coding window the helper window's "Coding" button opens. */
public class CodingTest {

	static JFrame helper;

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
		helper = edt(() -> DependencyInjector.getInstance(PanelPopupHelper.class).showDeveloperHelperPanel());
	}

	@After
	public void closeWindows() throws Exception {
		edt(() -> all(null, Window.class, w -> w != helper)).forEach(Window::dispose);
	}

	@AfterClass
	public static void closeHelper() throws Exception {
		helper.dispose();
	}

	@Test
	public void aChargeEnteredAndFinishedIsStoredWithItsCodes() throws Exception {
		ScanBatch batch = scannedBatch("CHAM", "AAL", "HAIP", "D100", "1", 4, 2);
		JFrame frame = open(batch);
		type(frame, "Proc", "42415");
		type(frame, "Dia", "z01.818");
		type(frame, "Mod", "AA");
		type(frame, "Ref Doctor", "R100");
		type(frame, "MRN", "M100");
		click(frame, "Enter");
		click(frame, "Finish");
		click(null, "Okay");
		PatientFile file = waitFor(() -> stored(batch, 0).getStage().equals(Stage.DataEntryQueue.get()) ? stored(batch, 0) : null);
		assertEquals("entry1", file.user.get().getLoginName());
		CodingCharge charge = file.getCharges().get(0);
		assertEquals(List.of("42415", "00102", "Z01.818", "AA", "D100", "HAIP", "R100", "M100"), List.of(charge.procedureCode.get(), charge.asaProcedureCode.get(),
				charge.diagnosis1Code.get(), charge.modifier1Code.get(), charge.doctorId.get(), charge.locationId.get(), charge.referralId.get(), charge.medicalRecordNum.get()));
		assertEquals(List.of(1, 5, 6), List.of(charge.sequence.get(), charge.procedureBaseUnits.get(), charge.asaProcedureBaseUnits.get()));
		assertEquals(file.getVisibleImages().get(0), charge.image.get());
		waitFor(() -> !frame.isDisplayable());
	}

	@Test
	public void badCodesShowTheirMessagesAndNothingIsStored() throws Exception {
		ScanBatch batch = scannedBatch("CHAM", "AAL", "HAIP", "D100", "1", 2, 2);
		JFrame frame = open(batch);
		type(frame, "Proc", "99999");
		type(frame, "Mod", "ZZ");
		type(frame, "LOS", "HAOP");
		type(frame, "Doctor", "D101");
		click(frame, "Enter");
		waitFor(() -> !texts(frame, l -> Color.RED.equals(l.getForeground())).isEmpty());
		assertEquals(List.of("Procedure 99999 not found.", "Modifier ZZ not found.", "LOS / Doctor combination is not valid", "MRN is required"),
				texts(frame, l -> Color.RED.equals(l.getForeground())));
		click(frame, "Finish");
		waitFor(() -> !frame.isDisplayable());
		PatientFile file = stored(batch, 0);
		assertTrue(file.getCharges().isEmpty());
		assertEquals(Stage.CodingQueue.get(), file.getStage());
	}

	@Test
	public void aNoteIsStoredByF8WhichGoesToTheNextPatientFile() throws Exception {
		ScanBatch batch = scannedBatch("CHAM", "AAL", "HAIP", "D100", "1", 4, 2);
		JFrame frame = open(batch);
		edt(() -> {
			WorkflowNotePanel notes = find(frame, WorkflowNotePanel.class, c -> true);
			notes.getNoteTypeCB().setSelectedIndex(0);
			notes.getNoteTF().setText("Which anesthesia code?");
			return null;
		});
		click(frame, "Enter Note");
		waitFor(frame::isActive);
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_F8);
		robot.keyRelease(KeyEvent.VK_F8);
		click(null, "Yes");
		waitFor(() -> !texts(frame, l -> String.valueOf(l.getText()).startsWith("Batch " + batch.getId() + " Patient File " + batch.getPatientFiles().get(1).getId())).isEmpty());
		WorkflowNote note = waitFor(() -> stored(batch, 0).getNotes().isEmpty() ? null : stored(batch, 0).getNotes().get(0));
		assertEquals("Which anesthesia code?", note.getText());
		assertEquals("30", note.getType().id.get());
		assertEquals(UserContext.Impl.get().getUser(), stored(batch, 0).user.get());
	}

	@Test
	public void updateStageMovesThePatientFileAndRecordsAHistoryRow() throws Exception {
		ScanBatch batch = scannedBatch("CHAM", "AAL", "HAIP", "D100", "1", 2, 2);
		JFrame frame = open(batch);
		click(frame, "Update Stage");
		click(null, "Okay");
		// data entry for a file that needs coding yet has no charges asks first
		click(null, "Yes");
		PatientFile file = waitFor(() -> stored(batch, 0).getTransactions().size() == 2 ? stored(batch, 0) : null);
		PatientFileTransaction history = file.getTransactions().get(1);
		assertEquals(Stage.DataEntryQueue.get(), file.getStage());
		assertEquals(Stage.DataEntryQueue.get(), history.getStage());
		assertEquals("entry1", history.dataEntryUser.get().getLoginName());
		assertTrue(frame.isShowing());
	}

	@Test
	public void splittingAFileOfFourPagesAfterPage2GivesTwoFilesOfTwoPages() throws Exception {
		ScanBatch batch = scannedBatch("CHAM", "AAL", "HAIP", "D100", "1", 4, 4);
		JFrame frame = open(batch);
		click(frame, "Next >");
		click(frame, "Next >");
		waitFor(() -> label(frame, "Page 3 of 4"));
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
		waitFor(() -> !frame.isShowing());
	}

	@Test
	public void theUsersPermissionAndTheCompanysSettingsShapeChargeEntry() throws Exception {
		JFrame ambulance = open(scannedBatch("LKWD", "AMB", "LBAS", "D300", "3", 1, 1));
		assertTrue(label(ambulance, "Transport Reason") && !label(ambulance, "MRN"));
		ScanBatch batch = scannedBatch("CHAM", "AAL", "HAIP", "D100", "1", 1, 1);
		StandInServer.login("scan1", "scan1pw");
		try {
			JFrame frame = open(batch);
			assertNull(find(frame, ChargeEntryPanel.class, c -> true));
			assertNotNull(find(frame, AbstractButton.class, b -> b.getText().equals("Enter Note")));
		}
		finally {
			StandInServer.login("admin", "admin1");
		}
	}

	/** A batch made as the Create Scan Batch form makes it, its pages scanned perFile to a patient file and finished to coding. */
	static ScanBatch scannedBatch(String company, String division, String location, String doctor, String batchType, int pages, int perFile) throws Exception {
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		ScanBatch batch = new ScanBatch();
		batch.setLocation(Location.fetchByPk(company, division, location));
		batch.setDateOfService(new java.sql.Date(new DateOnly().inMillis()));
		batch.doctor.set(Doctor.fetchByPk(company, division, doctor));
		batch.setBatchType(BatchType.fetchByPk(batchType));
		batch.setId(dao.nextControlNumber(ScanBatch.class));
		batch.setStage(Stage.ScanningInProgress.get());
		dao.insert(batch);
		File tiff = ViewScanTest.tiff(File.createTempFile("coding", ".tif"), pages);
		CountDownLatch complete = new CountDownLatch(1);
		ImportProcessor importer = new ImportProcessorImpl(DependencyInjector.get(), batch, new TiffImageSource(new net.model3.newfile.File(tiff), false),
				new FixedPageCountIndexer(perFile), null, false, new ImportProcessor.ListenerAdapter() {
					@Override
					public void complete(boolean hasErrors) {
						complete.countDown();
					}
				});
		new Thread(importer::process).start();
		assertTrue(complete.await(60, TimeUnit.SECONDS));
		dao.finishScanBatch(batch.getId(), false, true, batch.dateOfService.get(), pages, pages / perFile, UserContext.Impl.get().getUser());
		return dao.loadScanBatch(batch.getId(), 0);
	}

	/** Enters the batch id in the helper window and clicks "Coding"; the window of its first patient file. */
	static JFrame open(ScanBatch batch) throws Exception {
		edt(() -> {
			find(helper, JTextField.class, c -> true).setText(String.valueOf(batch.getId()));
			return null;
		});
		click(helper, "Coding");
		String title = "Coding " + batch.getPatientFiles().get(0).getId();
		return waitFor(() -> edt(() -> find(null, JFrame.class, f -> title.equals(f.getTitle()))));
	}

	static PatientFile stored(ScanBatch batch, int index) {
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getPatientFiles().get(index);
	}

	/** Types into the first field after the label in the charge entry panel, as a user does. */
	static void type(JFrame frame, String label, String text) throws Exception {
		edt(() -> {
			Container panel = find(frame, ChargeEntryPanel.class, c -> true);
			List<Component> children = List.of(panel.getComponents());
			int at = children.indexOf(find(panel, JLabel.class, l -> l.getText().equals(label)));
			((JTextComponent) children.get(at + 1)).setText(text);
			return null;
		});
	}

	/** Clicks the showing button (in the root, else in any window) once it appears; later than this call, as dialogs may block. */
	static void click(Component root, String text) throws Exception {
		AbstractButton button = waitFor(() -> edt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled())));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The texts of the showing labels in the root that pass the test. */
	static List<String> texts(Component root, Predicate<JLabel> test) throws Exception {
		return edt(() -> {
			List<String> texts = new ArrayList<String>();
			for (JLabel label : all(root, JLabel.class, test)) {
				texts.add(label.getText());
			}
			return texts;
		});
	}

	static boolean label(Component root, String text) throws Exception {
		return !texts(root, l -> text.equals(l.getText())).isEmpty();
	}

	static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = all(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The showing components of the type that pass the test, in the root or in every window. */
	static <T extends Component> List<T> all(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		List<Component> todo = new ArrayList<Component>(List.of(root != null ? new Component[] { root } : Window.getWindows()));
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			todo.addAll(c instanceof Container ? List.of(((Container) c).getComponents()) : List.of());
		}
		return found;
	}

	/** Waits up to 30 seconds for a non-null, non-false answer. */
	@SuppressWarnings("unchecked")
	static <T> T waitFor(Callable<Object> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object answer = condition.call();
			if (answer != null && !Boolean.FALSE.equals(answer)) {
				return (T) answer;
			}
		}
		throw new AssertionError("timed out");
	}
}
