package com.valraria.tests;

import static java.util.stream.Collectors.toList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;

import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.client.scanning.gui.Thumbnail;
import com.valraria.client.scanning.gui.ThumbnailStrip;
import com.valraria.corp.ScannedImage;

import net.model3.guice.DependencyInjector;

/**
 * The job tests' hands on the program's windows: finding, clicking, typing and picking as a user
 * does, answering dialogs and file choosers, and waiting for conditions with a timeout. The tests
 * that drive windows extend it: each class logs in as admin first, and each test closes its windows.
 */
public abstract class Gui {

	static final String Helper = "Standalone AHS Scanning App", Create = "Create New Scan Batch";

	@BeforeClass
	public static void adminSession() throws Exception {
		StandInServer.login("admin", "admin1");
	}

	@After
	public void closeWindows() throws Exception {
		closeAll();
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
	static <T> T waitFor(Callable<Object> condition) throws Exception {
		return waitFor(30, condition);
	}

	@SuppressWarnings("unchecked")
	static <T> T waitFor(int seconds, Callable<Object> condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object answer = edt(condition);
			if (answer != null && !Boolean.FALSE.equals(answer)) {
				return (T) answer;
			}
		}
		throw new AssertionError("timed out");
	}

	/** The showing components of the type that pass the test, in tree order: under the root, else in the showing windows and open menus. */
	static <T> List<T> all(Component root, Class<T> type, Predicate<? super T> test) {
		List<T> found = new ArrayList<T>();
		if (root != null) {
			collect(root, type, test, found);
		} else {
			Arrays.stream(Window.getWindows()).filter(Window::isShowing).forEach(w -> collect(w, type, test, found));
			for (MenuElement menu : MenuSelectionManager.defaultManager().getSelectedPath()) {
				collect(menu.getComponent(), type, test, found);
			}
		}
		return found;
	}

	static <T> void collect(Component c, Class<T> type, Predicate<? super T> test, List<T> found) {
		if (type.isInstance(c) && (c.isShowing() || c instanceof JMenuItem) && test.test(type.cast(c))) {
			found.add(type.cast(c));
		}
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			collect(child, type, test, found);
		}
	}

	static <T> T find(Component root, Class<T> type, Predicate<? super T> test) {
		List<T> found = all(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	static <T> T find(Component root, Class<T> type) {
		return find(root, type, c -> true);
	}

	/** The first showing one whose button or label shows the text, or whose combo box lists it. */
	static <T> T find(Component root, Class<T> type, String text) {
		return find(root, type, c -> text.equals(c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null)
				|| c instanceof JComboBox && items((JComboBox<?>) c).contains(text));
	}

	static List<String> items(JComboBox<?> combo) {
		return IntStream.range(0, combo.getItemCount()).mapToObj(i -> String.valueOf(combo.getItemAt(i))).collect(toList());
	}

	/** The showing frame or dialog of that title; null while there is none. */
	@SuppressWarnings("unchecked")
	static <T extends Window> T window(String title) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && title.equals(w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null)) {
				return (T) w;
			}
		}
		return null;
	}

	static void closeAll() throws Exception {
		edt(() -> {
			Arrays.stream(Window.getWindows()).filter(Window::isShowing).forEach(Window::dispose);
			return null;
		});
	}

	/** Clicks the showing, enabled button (under the root, else in any window) once there is one; returns once the click is handled or has opened a dialog. */
	static void click(Component root, String button) throws Exception {
		AbstractButton found = waitFor(() -> find(root, AbstractButton.class, b -> button.equals(b.getText()) && b.isEnabled()));
		SwingUtilities.invokeLater(found::doClick);
		edt(() -> null);
	}

	/** Right-clicks the component and clicks the item of the popup it shows; returns once the click is handled or has opened a dialog. */
	static void rightClick(Component component, String item) throws Exception {
		edt(() -> {
			component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
					MouseEvent.BUTTON3));
			return null;
		});
		JMenuItem menuItem = waitFor(() -> find(null, JMenuItem.class, item));
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			menuItem.doClick();
		});
		edt(() -> null);
	}

	/** Closes the showing dialog of that title (for null, the one showing a message) and returns its message (null for none). */
	static Object answer(String title) throws Exception {
		Window dialog = waitFor(() -> {
			if (title != null) {
				return window(title);
			}
			JOptionPane pane = find(null, JOptionPane.class);
			return pane == null ? null : SwingUtilities.getWindowAncestor(pane);
		});
		return edt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class);
			dialog.dispose();
			return pane == null ? null : pane.getMessage();
		});
	}

	/** Chooses the files in the file chooser once it shows. */
	static void chooseFiles(File... files) throws Exception {
		JFileChooser chooser = waitFor(() -> find(null, JFileChooser.class));
		edt(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
			return null;
		});
	}

	/** The component after the showing label of that text, or null while there is none. */
	@SuppressWarnings("unchecked")
	static <T> T labelled(Component root, String label) {
		JLabel tag = find(root, JLabel.class, label);
		if (tag == null) {
			return null;
		}
		List<Component> row = Arrays.asList(tag.getParent().getComponents());
		return (T) row.get(row.indexOf(tag) + 1);
	}

	/** Types the text into the field after the label (or the text field inside it) once it shows. */
	static void set(Component root, String label, String text) throws Exception {
		waitFor(() -> {
			Component field = labelled(root, label);
			if (field != null) {
				(field instanceof JTextComponent ? (JTextComponent) field : find(field, JTextComponent.class)).setText(text);
			}
			return field != null;
		});
	}

	/** Picks the item in the combo box after the label (for no label, in the one listing it) once it is listed: some lists load in the background. */
	static void choose(Component root, String label, String item) throws Exception {
		waitFor(() -> pick(label == null ? find(root, JComboBox.class, item) : Gui.<JComboBox<?>> labelled(root, label), item));
	}

	/** Whether the combo box shows the item; picks it where it lists it and shows another. */
	static boolean pick(JComboBox<?> combo, String item) {
		int index = combo == null ? -1 : items(combo).indexOf(item);
		if (index >= 0 && combo.getSelectedIndex() != index) {
			combo.setSelectedIndex(index);
			return false;
		}
		return index >= 0;
	}

	/** The texts of the red message labels that show one, top to bottom. */
	static List<String> messages(Component root) throws Exception {
		return edt(() -> all(root, JLabel.class, l -> Color.RED.equals(l.getForeground()) && l.getText() != null && !l.getText().isEmpty()).stream()
				.map(JLabel::getText).collect(toList()));
	}

	/** Shows the tab and returns its panel. */
	static JPanel tab(JFrame frame, String title) throws Exception {
		return edt(() -> {
			JTabbedPane tabs = find(frame, JTabbedPane.class);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			return (JPanel) tabs.getSelectedComponent();
		});
	}

	/** The app's helper window, shown as its start shows it when it is not showing yet. */
	static JFrame helper() throws Exception {
		return edt(() -> {
			JFrame shown = window(Helper);
			return shown != null ? shown : DependencyInjector.getInstance(PanelPopupHelper.class).showDeveloperHelperPanel();
		});
	}

	/** Enters the batch id in the helper window and clicks the button. */
	static void fromHelper(String button, Object batchId) throws Exception {
		set(helper(), "Batch Id", String.valueOf(batchId));
		click(helper(), button);
	}

	/** Opens the batch by the helper window's button (View Scan, Indexing) and returns its scan window. */
	static JFrame scanWindow(String button, long batchId) throws Exception {
		fromHelper(button, batchId);
		return waitFor(() -> window("Scanning Panel for Batch " + batchId));
	}

	/** Closes the other windows, clicks Create Scan Batch in the helper window and returns the window it opens. */
	static JFrame createWindow() throws Exception {
		closeAll();
		click(helper(), "Create Scan Batch");
		return waitFor(() -> window(Create));
	}

	/** Fills the form (today, batch type 1, deposit 4711, CHAM/AAL/HAIP) and creates; returns the id the scan panel shows. */
	static long create(JFrame frame, String indexing, int pages, int patientFiles) throws Exception {
		set(frame, "Date of Service", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
		set(frame, "Number of Pages", String.valueOf(pages));
		choose(frame, "Indexing", indexing);
		set(frame, "Number of Patient Files", String.valueOf(patientFiles));
		choose(frame, "Batch Type", "1 - Anesthesia Charges");
		set(frame, "Deposit #", "4711");
		place(frame, "Location", "Create");
		JTextField batchId = waitFor(() -> labelled(frame, "Scan Batch:"));
		return Long.parseLong(edt(batchId::getText));
	}

	/**
	 * Picks company CHAM, division AAL and the location HAIP after that label, and clicks the button
	 * as soon as all three show their choice: each list loads in the background once the one before is
	 * picked, and a late load clears the next one's choice or leaves it empty (then it is loaded again).
	 */
	static void place(Component root, String locationLabel, String button) throws Exception {
		String[] place = { "Company", "CHAM - Champlain Anesthesia Partners", "Division", "AAL - Albany Anesthesia", locationLabel, "HAIP - Hudson Albany Inpatient" };
		waitFor(() -> {
			for (int i = 0; i < place.length; i += 2) {
				JComboBox<?> combo = labelled(root, place[i]);
				if (!pick(combo, place[i + 1])) {
					if (i > 0 && !items(combo).contains(place[i + 1])) {
						JComboBox<?> before = labelled(root, place[i - 2]);
						before.setSelectedIndex(before.getSelectedIndex());
					}
					return false;
				}
			}
			find(root, AbstractButton.class, button).doClick();
			return true;
		});
	}

	/** Picks the scanner, clicks Scan, chooses the files and waits until Scan can be clicked again, once the import has ended. */
	static void scan(JFrame frame, String scanner, File... files) throws Exception {
		choose(frame, "Scanner:", scanner);
		click(frame, "Scan");
		chooseFiles(files);
		waitFor(() -> find(frame, AbstractButton.class, "Scan").isEnabled());
	}

	/** The thumbnails as the strip shows them, group by group. */
	@SuppressWarnings("unchecked")
	static List<Thumbnail<ScannedImage>> thumbnails(JFrame frame) throws Exception {
		return edt(() -> find(frame, ThumbnailStrip.class).flattenGroups());
	}

	static List<ScannedImage> references(JFrame frame) throws Exception {
		return thumbnails(frame).stream().map(Thumbnail::getReference).collect(toList());
	}

	/** A TIFF of 425 x 550 pages in a new folder: 'x' a page with a bar on it, '_' a blank page. */
	static File tiff(String name, String pages) throws Exception {
		File file = Files.createTempDirectory("scan").resolve(name + ".tif").toFile();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (char page : pages.toCharArray()) {
				BufferedImage image = new BufferedImage(425, 550, BufferedImage.TYPE_BYTE_BINARY);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, 425, 550);
				g.setColor(Color.BLACK);
				g.fillRect(50, 100, page == 'x' ? 300 : 0, 40);
				writer.writeToSequence(new IIOImage(image, null, null), null);
			}
			writer.endWriteSequence();
		}
		return file;
	}
}
