/*
 * Opens the correspondence scanning form as a host does, by handing a CorrespondenceScanningInfo
 * to the injected StandaloneAppTaskPluginHelper, and then waits for the "Correspondence Scanning"
 * window. The tests check what Create refuses and what a scan stores. Gui runs each component
 * access on the event thread, logs in before the class and closes the windows after each test. The
 * scan test reads the batch id from the scan panel and loads the stored batch through
 * ClientScanningDao, to compare it with the values open() passed in.
 */
package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import com.valraria.client.scanning.gui.IntegerField;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.scanning.app.client.StandaloneAppTaskPluginHelper;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.chrono.DateOnly;
import net.model3.guice.DependencyInjector;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;

/** Job 15: the host opens the correspondence form, creates its batch and scans a TIFF into it. */
public class CorrespondenceScanTest extends Gui {

	@Test
	public void scanStoresPatientNumberAndEncounter() throws Exception {
		JFrame frame = open();
		edt(() -> {
			// Sets the first showing IntegerField to 1 before Create; it runs inside edt because
			// Swing components are touched only on the event thread.
			find(frame, IntegerField.class).setValue(1);
			return null;
		});
		// Create swaps in the scan detail panel
		click(frame, "Create");
		// waitFor polls until the Indexing combo shows, which happens only once Create has
		// replaced the form with the scan detail panel.
		JComboBox<?> indexing = waitFor(() -> labelled(frame, "Indexing:"));
		assertFalse(edt(indexing::isEnabled));
		// The pages string "x" makes a one-page TIFF, so the batch should end up with one patient
		// file holding one visible image.
		scan(frame, "TIFF File Scanner", tiff("letter", "x"));

		JTextField batchId = edt(() -> labelled(frame, "Scan Batch:"));
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(Long.parseLong(edt(batchId::getText)), 0);
		// Batch type "2" and location "HAIP" are the ones open() passed in the info.
		assertEquals("2", batch.batchType.get().getId());
		assertEquals("HAIP", batch.location.get().getId());
		assertEquals(1, batch.getPatientFiles().size());
		PatientFile file = batch.getPatientFiles().get(0);
		assertEquals(1, file.getVisibleImages().size());
		assertEquals("100201", file.patientNumber.get());
		// The encounter arrives as the string "5501" and is stored as the Long 5501.
		assertEquals(Long.valueOf(5501), file.encounter.get());
	}

	@Test
	public void futureDateIsRefused() throws Exception {
		JFrame frame = open();
		edt(() -> {
			// Sets tomorrow's date and clicks Create in the same event-thread task, so the refusal
			// label can be looked up straight away without waitFor.
			find(frame, TextFieldDateOnlyChooser.class).setValue(new DateOnly().add(Calendar.DAY_OF_MONTH, 1));
			find(frame, JButton.class, "Create").doClick();
			return null;
		});
		assertNotNull(edt(() -> find(frame, JLabel.class, "Date of service cannot be in the future")));
		// Create still showing means the form was not swapped for the scan panel.
		assertNotNull(edt(() -> find(frame, JButton.class, "Create")));
	}

	@Test
	public void missingDateIsRefused() throws Exception {
		JFrame frame = open();
		edt(() -> {
			find(frame, TextFieldDateOnlyChooser.class).setValue(null);
			return null;
		});
		click(frame, "Create");
		// Exactly one message is expected, so every other field that open() filled in passes the
		// checks.
		assertEquals(List.of("Date of service must be entered"), messages(frame));
	}

	@Test
	public void aCompanyNotAllowedOrNoLocationIsRefused() throws Exception {
		// Same info as open() except that the location is null; the company "ACME" still appears
		// in the form but is refused.
		DependencyInjector.getInstance(StandaloneAppTaskPluginHelper.class).showCorrespondence(
				new CorrespondenceScanningInfo("ACME", "AAL", null, "2", "D100", "100201", "5501"));
		JFrame frame = waitFor(() -> window("Correspondence Scanning"));
		assertEquals("ACME", edt(() -> Gui.<JTextField> labelled(frame, "Company").getText()));
		click(frame, "Create");
		assertEquals(List.of("Company/Division/Location of Service must be entered"), messages(frame));
	}

	/** Opens the form the way a host does. */
	static JFrame open() throws Exception {
		DependencyInjector.getInstance(StandaloneAppTaskPluginHelper.class).showCorrespondence(
				new CorrespondenceScanningInfo("CHAM", "AAL", "HAIP", "2", "D100", "100201", "5501"));
		JFrame frame = waitFor(() -> window("Correspondence Scanning"));
		JTextField patientNumber = edt(() -> labelled(frame, "Patient Number"));
		assertEquals("100201", patientNumber.getText());
		// The patient number comes filled in from the info and is disabled, so the scan keeps the
		// host's patient.
		assertFalse(patientNumber.isEnabled());
		return frame;
	}
}
