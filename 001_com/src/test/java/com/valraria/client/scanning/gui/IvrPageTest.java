/*
 * Opens the Patient IVR Info window through StandaloneAppTaskPluginHelper.showIvrPage, then
 * collects its text fields and buttons in container order. It checks the field texts, including
 * the "$ " prefix on amounts and the MM-dd-yyyy date. It then clicks two copy buttons on the event
 * thread and reads what each put on the system clipboard.
 */
package com.valraria.client.scanning.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.valraria.scanning.app.client.StandaloneAppTaskPluginHelper;
import com.valraria.scanning.app.client.beans.IvrInfo;

import net.model3.guice.DependencyInjector;

import org.junit.Test;

/** showIvrPage shows the patient's IVR info, each with a copy button that leaves out "$ ". */
public class IvrPageTest {

	@Test
	public void theIvrPageShowsTheInfoAndCopiesAmountsWithoutTheDollarPrefix() throws Exception {
		// The constructor takes the values in a different order than the window shows them. For
		// example, the SID is the sixth argument but the third field.
		IvrInfo info = new IvrInfo("John Smith", "0123456789012", new BigDecimal("1.23"), "SINY", "DEMO", "SID-987654321",
				new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), new BigDecimal("3.21"));
		DependencyInjector.getInstance(StandaloneAppTaskPluginHelper.class).showIvrPage(info);
		// get throws NoSuchElementException if no showing frame has this title.
		Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Patient IVR Info".equals(f.getTitle()))
				.findFirst().get();
		List<Component> fields = new ArrayList<Component>();
		List<Component> buttons = new ArrayList<Component>();
		collect(frame, fields, buttons);
		List<String> texts = new ArrayList<String>();
		fields.forEach(field -> texts.add(((JTextField) field).getText()));
		assertEquals(Arrays.asList("John Smith", "0123456789012", "SID-987654321", "$ 1.23", "02-29-2024", "$ 3.21", "SINY", "DEMO"), texts);
		// Buttons match fields by index: button 5 copies the sixth field, "$ 3.21", and button 0
		// copies the name.
		assertEquals(8, buttons.size());

		SwingUtilities.invokeAndWait(((JButton) buttons.get(5))::doClick);
		// The copied amount has lost its "$ " prefix, while plain text such as the name is copied
		// as shown.
		assertEquals("3.21", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		SwingUtilities.invokeAndWait(((JButton) buttons.get(0))::doClick);
		assertEquals("John Smith", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		frame.dispose();
	}

	/**
	 * Walks the tree depth first and stops at a text field or button, so anything nested inside
	 * those is never visited. Other containers are searched in child order, which fixes the order
	 * the asserts compare.
	 */
	static void collect(Component component, List<Component> fields, List<Component> buttons) {
		if (component instanceof JTextField) {
			fields.add(component);
		} else if (component instanceof JButton) {
			buttons.add(component);
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, fields, buttons);
			}
		}
	}
}
