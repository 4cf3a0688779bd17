/*
 * Drives the Create New Scan Batch window that the helper window opens. The tests check its tab
 * titles and the messages the form shows for missing or wrong fields. They then fill the form
 * through Gui.create and check the stored batch and its extra data through ClientScanningDao. A
 * second test types into a full Deposit # field.
 */
package com.valraria.tests;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScanBatchExtraData;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

/** Job 7: the Create Scan Batch window, the checks of its form, and Create turning it into the scan panel. */
public class CreateScanBatchTest extends Gui {

	@Test
	public void theFormNamesWhatIsWrongAndCreateStoresTheBatchAndShowsItsScanPanel() throws Exception {
		JFrame frame = createWindow();
		JTabbedPane tabs = edt(() -> find(frame, JTabbedPane.class));
		// The four tab titles are joined with spaces so that one assertion checks their order.
		assertEquals("Scanning Import Stragglers Progress", edt(() -> tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2) + " " + tabs.getTitleAt(3)));
		click(frame, "Create");
		// All four checks fail on the empty form, and messages returns them top to bottom.
		assertEquals(Arrays.asList("Company/Division/Location of Service must be entered", "Date of service must be entered",
				"Must enter a valid number for the expected number of patient files", "Batch type must be entered"), messages(frame));
		choose(frame, "Batch Type", "1 - Anesthesia Charges");
		set(frame, "Number of Patient Files", "1");
		set(frame, "Date of Service", "01/01/2099");
		click(frame, "Create");
		// With the type, count and a date in 2099 filled in, only the missing place and the future
		// date remain.
		assertEquals(Arrays.asList("Company/Division/Location of Service must be entered", "Date of service cannot be in the future"), messages(frame));

		// Today's date, 3 pages, 1 patient file, no indexing, deposit 4711 and CHAM/AAL/HAIP; the
		// id is read from the scan panel.
		long id = create(frame, "None", 3, 1);
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(id, 0);
		assertEquals(Stage.ScanningInProgress.get(), batch.stage.get());
		assertEquals("HAIP", batch.location.get().getId());
		assertEquals(Integer.valueOf(3), batch.expectedImageCount.get());
		// Scans every extra-data row for the one of this batch; get() throws if none was stored.
		ScanBatchExtraData extra = ClientScanningDao.Impl.get().selectAll(ScanBatchExtraData.class).stream()
				.filter(data -> data.scanBatchId.get() == id).findFirst().get();
		// The typed "4711" is kept as the Long 4711 under "depositNumber".
		assertEquals(4711L, extra.data.get().get("depositNumber"));
		assertEquals("Finished", edt(() -> find(frame, AbstractButton.class, "Finished").getText()));
	}

	@Test
	public void digitsTypedAtTheStartOfAFullDepositNumberAreDropped() throws Exception {
		JFrame frame = createWindow();
		JTextField deposit = waitFor(() -> labelled(frame, "Deposit #"));
		edt(() -> {
			deposit.setText("123456789012");
			deposit.setCaretPosition(0);
			deposit.replaceSelection("99");
			return null;
		});
		// With 12 digits already in the field, inserting "99" at position 0 leaves the text
		// unchanged.
		assertEquals("123456789012", edt(deposit::getText));
	}
}
