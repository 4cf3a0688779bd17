package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.BeforeClass;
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
public class CorrespondenceScanTest {

	@BeforeClass
	public static void login() throws Exception {
		StandInServer.login("admin", "admin1");
	}

	Frame _frame;

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> _frame.dispose());
	}

	@Test
	public void scanStoresPatientNumberAndEncounter() throws Exception {
		open();
		File tiff = File.createTempFile("letter", ".tif");
		BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 850, 1100);
		g.setColor(Color.BLACK);
		g.drawString("Dear Sir", 100, 100);
		g.dispose();
		ImageIO.write(page, "tiff", tiff);

		// Create swaps in the scan detail panel, whose scanner list is rebuilt once in the background
		CountDownLatch scannersListed = new CountDownLatch(1);
		AtomicReference<JComboBox<?>> scanners = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			find(_frame, IntegerField.class, null).setValue(1);
			find(_frame, JButton.class, "Create").doClick();
			scanners.set(find(_frame, JComboBox.class, "Scanner:"));
			scanners.get().getModel().addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent e) {
				}

				public void intervalRemoved(ListDataEvent e) {
				}

				public void contentsChanged(ListDataEvent e) {
					scannersListed.countDown();
				}
			});
		});
		assertTrue(scannersListed.await(30, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(find(_frame, JComboBox.class, "Indexing:").isEnabled());
			scanners.get().setSelectedItem("TIFF File Scanner");
			find(_frame, JButton.class, "Scan").doClick();
		});
		JFileChooser chooser = null;
		for (int i = 0; i < 300 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				chooser = chooser != null || !w.isShowing() ? chooser : find(w, JFileChooser.class, null);
			}
		}
		JFileChooser open = chooser;
		SwingUtilities.invokeAndWait(() -> {
			open.setSelectedFiles(new File[] { tiff });
			open.approveSelection();
		});

		AtomicReference<String> batchId = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> batchId.set(find(_frame, JTextField.class, "Scan Batch:").getText()));
		ScanBatch batch = null;
		for (int i = 0; i < 300 && (batch == null || batch.getVisibleImageCount() < 1); i++) {
			Thread.sleep(100);
			batch = ClientScanningDao.Impl.get().loadScanBatch(Long.parseLong(batchId.get()), 0);
		}
		assertEquals("2", batch.batchType.get().getId());
		assertEquals("HAIP", batch.location.get().getId());
		assertEquals(1, batch.getPatientFiles().size());
		PatientFile file = batch.getPatientFiles().get(0);
		assertEquals(1, file.getVisibleImages().size());
		assertEquals("100201", file.patientNumber.get());
		assertEquals(Long.valueOf(5501), file.encounter.get());
	}

	@Test
	public void futureDateIsRefused() throws Exception {
		open();
		SwingUtilities.invokeAndWait(() -> {
			find(_frame, TextFieldDateOnlyChooser.class, null).setValue(new DateOnly().add(Calendar.DAY_OF_MONTH, 1));
			find(_frame, JButton.class, "Create").doClick();
			assertNotNull(find(_frame, JLabel.class, "Date of service cannot be in the future"));
			assertTrue(find(_frame, JButton.class, "Create").isShowing());
		});
	}

	/** Opens the form the way a host does, and keeps its frame. */
	void open() throws Exception {
		DependencyInjector.getInstance(StandaloneAppTaskPluginHelper.class).showCorrespondence(
				new CorrespondenceScanningInfo("CHAM", "AAL", "HAIP", "2", "D100", "100201", "5501"));
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				_frame = f.isShowing() && "Correspondence Scanning".equals(f.getTitle()) ? f : _frame;
			}
		});
		JTextField patientNumber = find(_frame, JTextField.class, "Patient Number");
		assertEquals("100201", patientNumber.getText());
		assertFalse(patientNumber.isEnabled());
	}

	/**
	 * The first component of the type under c; with a text, a button or label showing it, or the
	 * component placed right after the label showing it.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		boolean afterLabel = false;
		for (Component k : c.getComponents()) {
			String shown = k instanceof AbstractButton ? ((AbstractButton) k).getText() : k instanceof JLabel ? ((JLabel) k).getText() : null;
			if (type.isInstance(k) && (text == null || text.equals(shown) || afterLabel)) {
				return type.cast(k);
			}
			afterLabel = text != null && text.equals(shown) && !type.isInstance(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
