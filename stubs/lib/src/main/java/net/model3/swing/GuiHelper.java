// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.model3.lang.Visitor;

/** Small Swing helpers. */
public class GuiHelper {

	/** Which corner of the window the given point becomes. */
	public enum LocationType {
		UpperLeft
	}

	/**
	 * Puts the window's corner (as the location type says) at the point, then moves it so it lies
	 * wholly inside the usable area of the screen that holds the point.
	 */
	public static void positionWindowFullyOnScreen(Window window, Point point, LocationType locationType) {
		GraphicsConfiguration config = window.getGraphicsConfiguration();
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			if (device.getDefaultConfiguration().getBounds().contains(point)) {
				config = device.getDefaultConfiguration();
			}
		}
		Rectangle screen = config.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
		int left = screen.x + insets.left;
		int top = screen.y + insets.top;
		int right = screen.x + screen.width - insets.right;
		int bottom = screen.y + screen.height - insets.bottom;
		int x = Math.max(left, Math.min(point.x, right - window.getWidth()));
		int y = Math.max(top, Math.min(point.y, bottom - window.getHeight()));
		window.setLocation(x, y);
	}

	/** Visits the component and every JComponent below it; a visitor failure is logged and the walk goes on. */
	public static void visitComponentAndDescendants(Component component, Visitor<JComponent> visitor) {
		if (component instanceof JComponent) {
			Visitor.Helper.safeVisit(visitor, (JComponent) component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				visitComponentAndDescendants(child, visitor);
			}
		}
	}

	/** Shows the component alone in a packed frame. */
	public static JFrame createFrame(Component component) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(component);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	/** Lays the component out again and repaints it; a null component is skipped. */
	public static void doLayoutHack(Component component) {
		if (component == null) {
			return;
		}
		component.invalidate();
		component.validate();
		component.repaint();
	}

	/** The window itself, or the window the component sits in; null when it is in none. */
	public static Window getWindowAncestor(Component component) {
		if (component instanceof Window) {
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}

	/** Centres the window over the parent, or over the screen when the parent is null or not showing. */
	public static void center(Component parent, Window child) {
		child.setLocationRelativeTo(parent);
	}

	/** The layered pane of the root pane the component sits in; null when it is in none. */
	public static JLayeredPane getRootLayeredPane(Component component) {
		JRootPane rootPane = SwingUtilities.getRootPane(component);
		return rootPane == null ? null : rootPane.getLayeredPane();
	}
}
