package com.valraria.client.scanning.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The preview main of each panel opens its window without the server. */
public class PanelPreviewsTest {

	/** Each preview main (in this package) and the texts or components (joined by " & ") its window shows. */
	static final String[][] PREVIEWS = { { "ScanHeaderPanel", "Number of Patient Files" },
			{ "CorrespondenceHeaderPanel", "SINY" }, { "IvrPanel", "$ 3.21" }, { "ScanDetailPanel", "Scan (With Options)" },
			{ "CodingPanel", "Update Stage & JMenu[Components]" }, { "ChargeEntryPanel", "Accession#" },
			{ "autoimport.ImportBatchPanel", "Choose File & JMenu[Components]" },
			{ "autoimport.StragglerPanel", "Import Straggler & JMenu[Components]" },
			{ "TextFieldWithPopup", "TextFieldWithPopup" }, { "CenteringLayout", "hello" }, { "Magnifier", "Magnifier" } };

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void everyPreviewOpensItsWindow() throws Exception {
		// Magnifier.main shows test.tif from the working directory.
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_BYTE_BINARY), "tiff", new File(dir.getRoot(), "test.tif"));
		for (String[] preview : PREVIEWS) {
			// A child process each: some previews exit on close, set system properties or read test.tif.
			Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "-Duser.home=" + dir.getRoot(), PanelPreviewsTest.class.getName(),
					getClass().getPackageName() + "." + preview[0], preview[1]).directory(dir.getRoot()).redirectErrorStream(true).start();
			String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			String window = out.lines().filter(line -> line.startsWith("WINDOW")).findFirst().orElse("");
			assertTrue(preview[0] + ": " + out, !window.isEmpty());
		}
	}

	/** In the child: runs the preview main (args[0]) and prints its showing window once it holds each part of args[1]. */
	public static void main(String[] args) throws Exception {
		new Thread(() -> {
			String seen = "";
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows()) {
					seen = window.isShowing() ? describe(window) : seen;
					if (Arrays.stream(args[1].split(" & ")).allMatch(seen::contains)) {
						System.out.println("WINDOW" + seen);
						Runtime.getRuntime().halt(0);
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			System.out.println("NO WINDOW WITH IT, last seen:" + seen);
			Runtime.getRuntime().halt(1);
		}).start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}

	static String describe(Component component) {
		String text = component instanceof JLabel ? ((JLabel) component).getText()
				: component instanceof AbstractButton ? ((AbstractButton) component).getText()
						: component instanceof JTextComponent ? ((JTextComponent) component).getText() : "";
		StringBuilder out = new StringBuilder(" " + component.getClass().getSimpleName() + "[" + text + "]");
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				out.append(describe(child));
			}
		}
		return out.toString();
	}
}
