package com.valraria.tests;

import static com.valraria.tests.ViewScanTest.edt;
import static com.valraria.tests.ViewScanTest.find;
import static com.valraria.tests.ViewScanTest.waitFor;
import static com.valraria.tests.ViewScanTest.window;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScanBatchExtraData;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 7: the Create Scan Batch window, the checks of its form, and Create turning it into the scan panel. */
public class CreateScanBatchTest {

	static final String Title = "Create New Scan Batch", Helper = "Standalone AHS Scanning App";

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
	}

	@After
	public void close() throws Exception {
		closeAll();
	}

	@Test
	public void theFormNamesWhatIsWrongAndCreateStoresTheBatchAndShowsItsScanPanel() throws Exception {
		JFrame frame = open();
		JTabbedPane tabs = edt(() -> find(frame, JTabbedPane.class, null));
		assertEquals("Scanning Import Stragglers Progress", edt(() -> tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2) + " " + tabs.getTitleAt(3)));
		click(frame, "Create");
		assertEquals(Arrays.asList("Company/Division/Location of Service must be entered", "Date of service must be entered",
				"Must enter a valid number for the expected number of patient files", "Batch type must be entered"), messages(frame));
		choose(frame, "Batch Type", "Anesthesia");
		set(frame, "Number of Patient Files", "1");
		set(frame, "Date of Service", "01/01/2099");
		click(frame, "Create");
		assertEquals(Arrays.asList("Company/Division/Location of Service must be entered", "Date of service cannot be in the future"), messages(frame));

		long id = create(frame, "None", 3, 1);
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(id, 0);
		assertEquals(Stage.ScanningInProgress.get(), batch.stage.get());
		assertEquals("HAIP", batch.location.get().getId());
		assertEquals(Integer.valueOf(3), batch.expectedImageCount.get());
		ScanBatchExtraData extra = ClientScanningDao.Impl.get().selectAll(ScanBatchExtraData.class).stream()
				.filter(data -> data.scanBatchId.get() == id).findFirst().get();
		assertEquals(4711L, extra.data.get().get("depositNumber"));
		assertEquals("Finished", edt(() -> find(frame, AbstractButton.class, "Finished").getText()));
	}

	/** The app's helper window, shown as its start shows it when it is not showing yet. */
	static JFrame helper() throws Exception {
		return edt(() -> window(Helper) != null ? window(Helper) : DependencyInjector.getInstance(PanelPopupHelper.class).showDeveloperHelperPanel());
	}

	/** Clicks Create Scan Batch in the helper window and returns the window it opens. */
	static JFrame open() throws Exception {
		closeAll();
		click(helper(), "Create Scan Batch");
		return waitFor(() -> window(Title));
	}

	/** Fills the form (CHAM/AAL/HAIP, today, batch type 1, deposit 4711) and creates; returns the id the scan panel shows. */
	static long create(JFrame frame, String indexing, int pages, int patientFiles) throws Exception {
		choose(frame, "Company", "Champlain");
		choose(frame, "Division", "Albany");
		choose(frame, "Location", "Inpatient");
		set(frame, "Date of Service", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
		set(frame, "Number of Pages", String.valueOf(pages));
		choose(frame, "Indexing", indexing);
		set(frame, "Number of Patient Files", String.valueOf(patientFiles));
		choose(frame, "Batch Type", "Anesthesia");
		set(frame, "Deposit #", "4711");
		click(frame, "Create");
		JTextField batchId = waitFor(() -> labelled(frame, "Scan Batch:"));
		return Long.parseLong(edt(batchId::getText));
	}

	/** Clicks the button on the event thread and returns once the click is handled or has opened a dialog. */
	static void click(Container window, String button) throws Exception {
		AbstractButton found = waitFor(() -> find(window, AbstractButton.class, button));
		SwingUtilities.invokeLater(found::doClick);
		edt(() -> null);
	}

	/** The component next to the showing label of that text, or null while there is none. */
	@SuppressWarnings("unchecked")
	static <T> T labelled(Container window, String label) {
		for (JLabel tag : labels(window, new ArrayList<JLabel>())) {
			if (label.equals(tag.getText())) {
				List<Component> row = Arrays.asList(tag.getParent().getComponents());
				return (T) row.get(row.indexOf(tag) + 1);
			}
		}
		return null;
	}

	static List<JLabel> labels(Component component, List<JLabel> labels) {
		if (component instanceof JLabel && component.isShowing()) {
			labels.add((JLabel) component);
		}
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			labels(child, labels);
		}
		return labels;
	}

	/** The red messages of the form, top to bottom. */
	static List<String> messages(JFrame frame) throws Exception {
		return edt(() -> labels(frame, new ArrayList<JLabel>()).stream().filter(label -> Color.RED.equals(label.getForeground()))
				.map(JLabel::getText).filter(text -> !text.isEmpty()).collect(Collectors.toList()));
	}

	static void set(Container window, String label, String text) throws Exception {
		waitFor(() -> {
			Component field = labelled(window, label);
			if (field != null) {
				(field instanceof JTextField ? (JTextField) field : find(field, JTextField.class, null)).setText(text);
			}
			return field != null;
		});
	}

	/** Picks the first item containing the text, once the combo box lists it (some lists load in the background). */
	static void choose(Container window, String label, String item) throws Exception {
		waitFor(() -> {
			JComboBox<?> combo = labelled(window, label);
			for (int i = 0; combo != null && i < combo.getItemCount(); i++) {
				if (String.valueOf(combo.getItemAt(i)).contains(item)) {
					boolean chosen = combo.getSelectedIndex() == i;
					combo.setSelectedIndex(i);
					return chosen;
				}
			}
			return false;
		});
	}

	/** Closes the helper, create and scan windows that are still open. */
	static void closeAll() throws Exception {
		edt(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && (frame.getTitle().equals(Title) || frame.getTitle().equals(Helper) || frame.getTitle().startsWith("Scanning Panel"))) {
					frame.dispose();
				}
			}
			return null;
		});
	}
}
