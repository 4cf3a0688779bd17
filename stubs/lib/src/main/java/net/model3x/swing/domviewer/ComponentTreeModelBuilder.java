// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing.domviewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/** Developer aid: shows a window's component tree, from a frame menu or with Ctrl+Shift+F12. */
public class ComponentTreeModelBuilder {

	/** Ctrl+Shift+F12 shows the component tree of the active window. */
	public static void registerHotkey() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F12 && e.isControlDown()
						&& e.isShiftDown() && window != null) {
					showTree(window);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Gives every frame made so far, shown or not yet, a "Components" menu that shows its component
	 * tree. A frame without a menu bar gets one and grows by its height, so its content keeps its
	 * packed size.
	 */
	public static void addFrameMenus() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame) {
				final JFrame jFrame = (JFrame) frame;
				boolean newBar = jFrame.getJMenuBar() == null;
				if (newBar) {
					jFrame.setJMenuBar(new JMenuBar());
				}
				JMenu menu = new JMenu("Components");
				JMenuItem item = new JMenuItem("Show component tree");
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						showTree(jFrame);
					}
				});
				menu.add(item);
				jFrame.getJMenuBar().add(menu);
				if (newBar) {
					jFrame.setSize(jFrame.getWidth(), jFrame.getHeight() + jFrame.getJMenuBar().getPreferredSize().height);
				}
				jFrame.revalidate();
			}
		}
	}

	static void showTree(Window window) {
		JFrame viewer = new JFrame("Components");
		viewer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		viewer.add(new JScrollPane(new JTree(new DefaultTreeModel(build(window)))));
		viewer.setSize(500, 600);
		viewer.setVisible(true);
	}

	/** A node for the component (class, name, bounds) with a child node per child component. */
	static DefaultMutableTreeNode build(Component component) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(component.getClass().getName()
				+ (component.getName() == null ? "" : " \"" + component.getName() + "\"") + " " + component.getX() + ","
				+ component.getY() + " " + component.getWidth() + "x" + component.getHeight());
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				node.add(build(child));
			}
		}
		return node;
	}
}
