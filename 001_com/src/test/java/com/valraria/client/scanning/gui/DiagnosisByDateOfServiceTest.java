/*
 * Checks that the charge entry panel's diagnosis popup lists codes by the date of service. lookup
 * builds a ChargeEntryPanel on the event thread, sets the date and opens the popup. It reads the
 * first column of the table in the showing "Select Diagnosis" frame, disposes that frame and hands
 * the list back through a FutureTask.
 */
package com.valraria.client.scanning.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.valraria.corp.dto.CompanyCPTCodes;
import com.valraria.corp.dto.CptDiagnosis;
import com.valraria.corp.dto.ScanBatchDTO;

import net.model3.chrono.DateOnly;
import net.model3.chrono.Month;

/** The diagnosis lookup of charge entry lists ICD-9 codes for services before 2015-10-01, ICD-10 codes from that day on. */
public class DiagnosisByDateOfServiceTest {

	@Test
	public void theDiagnosisLookupListsTheCodesOfTheDateOfServicesCodeSet() throws Exception {
		CompanyCPTCodes codes = new CompanyCPTCodes();
		for (String code : new String[] { "V72.84", "Z01.818" }) {
			CptDiagnosis diagnosis = new CptDiagnosis();
			diagnosis.code = code;
			// Codes starting with V are flagged ICD-9, so V72.84 is the ICD-9 entry and Z01.818
			// the ICD-10 one.
			diagnosis.icd9 = code.startsWith("V");
			codes.diagnosis.add(diagnosis);
		}
		// The two dates sit on either side of the switch: 2015-09-30 is the last day that lists
		// ICD-9 codes and 2015-10-01 the first that lists ICD-10.
		assertEquals(List.of("V72.84"), lookup(codes, new DateOnly(2015, Month.September, 30)));
		assertEquals(List.of("Z01.818"), lookup(codes, new DateOnly(2015, Month.October, 1)));
	}

	/** The codes the "Select Diagnosis" popup lists for a charge with that date of service. */
	static List<String> lookup(CompanyCPTCodes codes, DateOnly dateOfService) throws Exception {
		// All Swing work runs in this task on the event thread. invokeAndWait runs it, and
		// task.get returns its list or rethrows what it threw.
		FutureTask<List<String>> task = new FutureTask<List<String>>(() -> {
			ChargeEntryPanel panel = new ChargeEntryPanel(codes, new ScanBatchDTO());
			panel._dateOfServiceDC.setValue(dateOfService);
			panel.showDiagnosisPopup(new TextFieldWithPopup());
			List<String> listed = new ArrayList<String>();
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && "Select Diagnosis".equals(frame.getTitle())) {
					// the popup's search field, then the list
					JTable table = (JTable) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(2)).getViewport().getView();
					for (int row = 0; row < table.getRowCount(); row++) {
						listed.add((String) table.getValueAt(row, 0));
					}
					// The popup is disposed so a later lookup does not find it among the showing
					// frames.
					frame.dispose();
				}
			}
			return listed;
		});
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
