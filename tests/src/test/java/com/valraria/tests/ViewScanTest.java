package com.valraria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.FixedPageCountIndexer;
import com.valraria.client.scanning.ImportProcessor;
import com.valraria.client.scanning.ImportProcessorImpl;
import com.valraria.client.scanning.TiffImageSource;
import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.client.scanning.gui.Thumbnail;
import com.valraria.client.scanning.gui.ThumbnailStrip;
import com.valraria.corp.BatchType;
import com.valraria.corp.Location;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** Job 11: View Scan and Indexing of an existing batch from the helper window, its popup actions and rescan. */
public class ViewScanTest {

	static JFrame helper;
	static File pages, rescan;

	@BeforeClass
	public static void start() throws Exception {
		StandInServer.login("admin", "admin1");
		File dir = Files.createTempDirectory("view-scan").toFile();
		pages = tiff(new File(dir, "pages.tif"), 3);
		rescan = tiff(new File(dir, "rescan.tif"), 1);
		helper = edt(() -> DependencyInjector.getInstance(PanelPopupHelper.class).showDeveloperHelperPanel());
	}

	@AfterClass
	public static void stop() throws Exception {
		SwingUtilities.invokeAndWait(helper::dispose);
	}

	@Test
	public void viewScanOpensTheBatchWithItsThumbnailsGroupedAsTheViewsComboSays() throws Exception {
		ScanBatch batch = scannedBatch();
		JFrame frame = open("View Scan", batch.getId());
		assertEquals(batch.getVisibleImages(), references(frame));
		for (Thumbnail<ScannedImage> thumbnail : edt(() -> thumbnails(frame))) {
			assertEquals(850, thumbnail.getImage().getImage(null).getWidth());
		}
		select(frame, "Page Number");
		assertEquals(List.of(1, 1, 2), pageNumbers(frame));
		select(frame, "Patient File");
		assertEquals(List.of(1, 2, 1), pageNumbers(frame));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void aBlankOrUnknownBatchIdShowsAMessageAndNoWindow() throws Exception {
		for (String id : new String[] { " ", "99999999" }) {
			edt(() -> {
				find(helper, JTextField.class, null).setText(id);
				return find(helper, AbstractButton.class, "Indexing");
			}).doClick();
			JOptionPane message = waitFor(() -> find(null, JOptionPane.class, null));
			String shown = id.isBlank() ? "0" : id;
			assertEquals("Unable to load Scan Batch " + shown, message.getMessage());
			edt(() -> SwingUtilities.getWindowAncestor(message)).dispose();
			assertNull(edt(() -> window("Scanning Panel for Batch " + shown)));
		}
	}

	@Test
	public void indexingMovesAnImageToAnotherOrANewPatientFile() throws Exception {
		ScanBatch batch = scannedBatch();
		JFrame frame = open("Indexing", batch.getId());
		PatientFile first = batch.getPatientFiles().get(0), second = batch.getPatientFiles().get(1);
		ScannedImage moved = first.getVisibleImages().get(0), alone = first.getVisibleImages().get(1);
		popup(frame, moved, "Patient File " + second.getId());
		waitFor(() -> stored(batch, moved).patientFileId.get().equals(second.getId()));
		assertEquals(List.of(2, 1, 1), pageNumbers(frame));

		popup(frame, alone, "New Patient File");
		ScanBatch stored = waitFor(() -> {
			ScanBatch loaded = ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
			return loaded.getPatientFiles().size() == 3 && loaded.getPatientFiles().get(2).getVisibleImages().equals(List.of(alone)) ? loaded : null;
		});
		assertEquals(Stage.ScanningInProgress.get(), stored.getPatientFiles().get(2).getStage());
		assertTrue(stored.getPatientFiles().get(0).getVisibleImages().isEmpty());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void reScanReplacesTheImageAndSupersedesTheOldOne() throws Exception {
		ScanBatch batch = scannedBatch();
		JFrame frame = open("Indexing", batch.getId());
		ScannedImage old = batch.getVisibleImages().get(1);
		select(frame, "TIFF File Scanner");
		popup(frame, old, "Re-Scan");
		JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class, null));
		edt(() -> {
			chooser.setSelectedFiles(new File[] { rescan });
			chooser.approveSelection();
			return null;
		});
		ScannedImage replacement = waitFor(() -> ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getVisibleImages().stream()
				.filter(image -> old.getId().equals(image.previousVersion.get())).findFirst().orElse(null));
		assertEquals(Status.Superceded, stored(batch, old).status.get());
		assertEquals(old.getPageNumber(), replacement.getPageNumber());
		assertEquals(old.patientFileId.get(), replacement.patientFileId.get());
		waitFor(() -> references(frame).contains(replacement) && !references(frame).contains(old));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** A batch made as the Create Scan Batch form makes it, with the 3 pages scanned 2 to a patient file. */
	static ScanBatch scannedBatch() throws Exception {
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		ScanBatch batch = new ScanBatch();
		batch.setId(dao.nextControlNumber(ScanBatch.class));
		batch.setLocation(Location.fetchByPk("CHAM", "AAL", "HAIP"));
		batch.setBatchType(BatchType.fetchByPk("1"));
		batch.setStage(Stage.ScanningInProgress.get());
		batch.setDateOfService(new java.sql.Date(System.currentTimeMillis()));
		dao.insert(batch);
		CountDownLatch complete = new CountDownLatch(1);
		ImportProcessor importer = new ImportProcessorImpl(DependencyInjector.get(), batch, new TiffImageSource(new net.model3.newfile.File(pages), false),
				new FixedPageCountIndexer(2), null, false, new ImportProcessor.ListenerAdapter() {
					@Override
					public void complete(boolean hasErrors) {
						complete.countDown();
					}
				});
		// process() returns only at its next 15 second check; the listener hears the end at once
		new Thread(importer::process).start();
		assertTrue(complete.await(60, TimeUnit.SECONDS));
		return dao.loadScanBatch(batch.getId(), 0);
	}

	static JFrame open(String button, Long batchId) throws Exception {
		edt(() -> {
			find(helper, JTextField.class, null).setText(String.valueOf(batchId));
			return find(helper, AbstractButton.class, button);
		}).doClick();
		return waitFor(() -> window("Scanning Panel for Batch " + batchId));
	}

	static JFrame window(String title) {
		return (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JFrame && title.equals(((JFrame) w).getTitle()))
				.findFirst().orElse(null);
	}

	/** Right-clicks the image's thumbnail and clicks the item of the popup the strip shows. */
	static void popup(JFrame frame, ScannedImage image, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Component label = thumbnails(frame).stream().filter(t -> t.getReference().equals(image)).findFirst().get().getComponent(0);
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1,
					true, MouseEvent.BUTTON3));
		});
		JMenuItem menuItem = waitFor(() -> find(null, JMenuItem.class, item));
		SwingUtilities.invokeAndWait(() -> {
			menuItem.doClick();
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
	}

	/** Chooses the item in the combo box (Views, Scanner) that lists it. */
	static void select(JFrame frame, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(frame, JComboBox.class, item).setSelectedItem(item));
	}

	/** The thumbnails as the strip shows them, group by group. */
	@SuppressWarnings("unchecked")
	static List<Thumbnail<ScannedImage>> thumbnails(JFrame frame) {
		return find(frame, ThumbnailStrip.class, null).flattenGroups();
	}

	static List<ScannedImage> references(JFrame frame) throws Exception {
		return edt(() -> thumbnails(frame).stream().map(Thumbnail::getReference).collect(Collectors.toList()));
	}

	static List<Integer> pageNumbers(JFrame frame) throws Exception {
		return references(frame).stream().map(ScannedImage::getPageNumber).collect(Collectors.toList());
	}

	static ScannedImage stored(ScanBatch batch, ScannedImage image) {
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getAllImages().stream().filter(image::equals).findFirst().get();
	}

	/** The first component of the type (in the root, else in the showing windows and open menus) with that text or combo item. */
	static <T> T find(Component root, Class<T> type, String text) {
		List<Component> roots = new ArrayList<Component>();
		if (root != null) {
			roots.add(root);
		} else {
			Arrays.stream(Window.getWindows()).filter(Window::isShowing).forEach(roots::add);
			Arrays.stream(MenuSelectionManager.defaultManager().getSelectedPath()).forEach(e -> roots.add(e.getComponent()));
		}
		for (Component c : roots) {
			T found = search(c, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T> T search(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (c.isShowing() || c instanceof JMenuItem) && (text == null
				|| (c instanceof AbstractButton ? text.equals(((AbstractButton) c).getText()) : c instanceof JComboBox && hasItem((JComboBox<?>) c, text)))) {
			return type.cast(c);
		}
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T found = search(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static boolean hasItem(JComboBox<?> combo, String text) {
		return IntStream.range(0, combo.getItemCount()).anyMatch(i -> text.equals(String.valueOf(combo.getItemAt(i))));
	}

	static <T> T edt(Callable<T> work) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return work.call();
		}
		FutureTask<T> task = new FutureTask<T>(work);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Waits up to 30 seconds for a non-null, non-false answer, asked on the event thread. */
	@SuppressWarnings("unchecked")
	static <T> T waitFor(Callable<Object> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object answer = edt(condition);
			if (answer != null && !Boolean.FALSE.equals(answer)) {
				return (T) answer;
			}
		}
		throw new AssertionError("timed out");
	}

	static File tiff(File file, int count) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 1; i <= count; i++) {
				BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_BINARY);
				Graphics2D g = page.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, 850, 1100);
				g.setColor(Color.BLACK);
				g.fillRect(100, 100 * i, 600, 50);
				g.dispose();
				writer.writeToSequence(new IIOImage(page, null, null), null);
			}
			writer.endWriteSequence();
		}
		return file;
	}
}
