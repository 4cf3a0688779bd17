package com.valraria.client.scanning.gui;

import com.valraria.client.scanning.FileMonitor;
import com.valraria.client.scanning.gui.autoimport.AutoImportBatchProgressPanel;
import com.valraria.client.scanning.gui.autoimport.ImportBatchPanel;
import com.valraria.client.scanning.gui.autoimport.StragglerPanel;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.dto.CompanyCPTCodes;
import com.valraria.corp.dto.ScanBatchDTO;
import com.valraria.scanning.app.client.WindowActivator;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.app.client.beans.IvrInfo;
import com.valraria.scanning.dao.ClientScanningDao;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import css.Stylesheet;
import css.StylesheetLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableModel;

import net.model3.collections.ListX;
import net.model3.guice.DependencyInjector;
import net.model3.imaging.Size;
import net.model3.lang.ClassX;
import net.model3.lang.StringX;
import net.model3.lang.SystemX;
import net.model3.lang.ThreadScheduler;
import net.model3.lang.TimeDuration;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.newfile.File;
import net.model3.swing.GuiHelper;
import net.model3x.swing.uistate.FrameStateMarshaller;

import org.jdesktop.jxlayer.JXLayer;

/**
 * One helper for the whole client. It tracks the frames it pops up, purges the ones that have
 * closed, and runs a session reset and GC once the last tracked frame is gone.
 */
@Singleton
public class PanelPopupHelper {
	final Log logger = LogHelper.getLog();

	/**
	 * Synchronized because addVisibleFrame is public and may be called off the EDT. Loops always
	 * walk a copy from getVisibleWindows(), so removing entries mid-loop never touches the list
	 * being iterated.
	 */
	final List<Window> _visibleWindows = Collections.synchronizedList(new LinkedList<Window>());

	/**
	 * Set on every add and cleared when the list empties, so the cleanup runs once each time the
	 * list goes empty, not on every periodic purge.
	 */
	boolean _cleanupNeeded = false;

	JFrame _developerHelperFrame;

	boolean _showDeveloperHelperFrame;

	/** In the development environment, the stylesheet.groovy is loaded directly from resources/
	 * In a live system, the stylesheet.groovy file is loaded from the classpath. */
	@Inject StylesheetLoader _stylesheetLoader;

	@Inject Injector _injector;

	/** my stylesheet */
	Stylesheet _stylesheet;

	/** constructor
	 */
	public PanelPopupHelper() {
		// Injection must come before init(), which uses _stylesheetLoader.
		DependencyInjector.inject(this);
		init();
	}

	/** schedule the periodic purge of closed windows and load the stylesheet
	 */
	private void init() {
		Runnable purgeWindowsTask = new Runnable() {
			@Override
			public void run() {
				// The scheduler calls this off the EDT. The task re-posts itself so that
				// inspecting and disposing windows happens only on the EDT.
				if(SwingUtilities.isEventDispatchThread()) {
					List<Window> visibleWindows = getVisibleWindows();
					logger.debug("logging visible windows count={}",visibleWindows.size());
					for(Window window:visibleWindows) {
						if(window!=null && window instanceof JFrame) {
							JFrame jFrame = (JFrame) window;
							logger.debug(
									"visible frame title={} visible={} displayable={} showing={}",
									jFrame.getTitle(),
									jFrame.isVisible(),
									jFrame.isDisplayable(),
									jFrame.isShowing()
							);
						}
					}
					purgeNonvisibleWindows();
				}
				else {
					SwingUtilities.invokeLater(this);
				}
			}
		};

		ThreadScheduler scheduler = DependencyInjector.getInstance(ThreadScheduler.class);
		// The periodic purge also catches frames that were hidden without ever firing
		// windowClosed.
		scheduler.scheduleRepeating(
				"popupPanel",
				new TimeDuration("1 minute"),
				purgeWindowsTask
		);

		/** load my default stylesheet */
		File myStylesheet = new File("./src/main/resources/stylesheet.groovy");
		// This path is relative to the working directory and exists only when running from the
		// source tree. Otherwise the stylesheet comes from the classpath.
		if(myStylesheet.exists()) {
			_stylesheet = _stylesheetLoader.load(myStylesheet);
		}
		else {
			_stylesheet = _stylesheetLoader.load(ClassX.getResource("stylesheet.groovy"));
		}
	}

	public List<Window> getVisibleWindows() {
		// Returns a copy, so callers can iterate while frames are added or removed.
		return ListX.create(_visibleWindows);
	}
	/** show the coding panel in a JFrame
	 *
	 * @param patientFile underlying coding object
	 * @param companyCodes so all the user can bill
	 */
	public void showCodingPanel(final PatientFile patientFile,final CompanyCPTCodes companyCodes) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ClientScanningDao clientScanningDao = ClientScanningDao.Impl.get();
				ScanBatchDTO scanBatchDTO = clientScanningDao.getScanBatchDTO(patientFile.getBatch().getId());

				logger.debug("showCodingPanel( {} )",patientFile);
				CodingPanel codingPanel = new CodingPanel(patientFile, companyCodes,scanBatchDTO);
				_stylesheet.applyTo(codingPanel.getPanel());
				ChargeEntryPanel chargeEntryPanel = codingPanel.getChargeEntryPanel();
				_stylesheet.applyTo(chargeEntryPanel);

				JXLayer<?> codingLayer = (JXLayer<?>) codingPanel.getWrappedLayer();
				popupPanel(codingLayer,"Coding "+patientFile.getVisualId(),"codingPanel");
				// The panel's hot keys work while its window is the active one; only key presses reach them.
				final KeyEventDispatcher hotKeys = (KeyEventDispatcher) ((JComponent) codingLayer.getView()).getClientProperty("KeyEventDispatcher");
				final KeyEventDispatcher keyPresses = e -> e.getID() == KeyEvent.KEY_PRESSED && hotKeys.dispatchKeyEvent(e);
				SwingUtilities.getWindowAncestor(codingLayer).addWindowListener(new WindowAdapter() {
					@Override
					public void windowActivated(WindowEvent e) {
						KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyPresses);
					}

					@Override
					public void windowDeactivated(WindowEvent e) {
						KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyPresses);
					}
				});
			}
		};

		// The caller returns only after the frame is built and visible.
		invokeAndWait(runnable);
	}

	/** show the scanning panel in a JFrame
	 *
	 * @param scanBatch the batch to show
	 * @param needsQC passed to the ScanDetailPanel to enable scanning
	 */
	public void showScanDetail(final ScanBatch scanBatch,final boolean needsQC) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				logger.debug("showScanDetail( {}, {} )",scanBatch,needsQC);
				final ScanDetailPanel scanDetailPanel = new ScanDetailPanel(scanBatch,false, needsQC, null, null);
				scanDetailPanel.setListener(new ScanDetailPanel.Listener() {
					@Override
					public void closing(boolean forced) {
						// Disposing fires windowClosed, and the listener from addVisibleFrame then
						// purges the frame.
						Window windowAncestor = SwingUtilities.getWindowAncestor(scanDetailPanel.getMainPanel());
						windowAncestor.dispose();
					}
				});
				_stylesheet.applyTo(scanDetailPanel.getMainPanel());
				popupPanel(scanDetailPanel.getMainPanel(),"Scanning Panel for Batch "+scanBatch.id.get(),new Size(800, 600),"scanDetail");
			}
		};

		invokeAndWait(runnable);
	}

	/**
	 * showCreateScanBatchPanel
	 */
	public void showCreateScanBatchPanel() {
		logger.debug("showCreateScanBatchPanel()");
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final JPanel mainPanel = new JPanel();
				mainPanel.setLayout(new BorderLayout());
				mainPanel.setBackground(Color.WHITE);

				initCreateScanBatchPanel(mainPanel);

				_stylesheet.applyTo(mainPanel);
				popupPanel(mainPanel,"Create New Scan Batch",new Size(800, 600),"createBatch");
			}
		};

		invokeAndWait(runnable);
	}

	/**
	 * showCorrespondencePanel
	 * @param correspondenceScanningInfo
	 */
	public void showCorrespondencePanel(final CorrespondenceScanningInfo correspondenceScanningInfo) {
		logger.debug("showCreateScanBatchPanel()");
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final JPanel mainPanel = new JPanel();
				mainPanel.setLayout(new BorderLayout());
				mainPanel.setBackground(Color.WHITE);

				initCorrespondenceScanPanel(mainPanel, correspondenceScanningInfo);

				_stylesheet.applyTo(mainPanel);
				popupPanel(mainPanel,"Correspondence Scanning",new Size(800, 600),"correspondence");
			}
		};

		invokeAndWait(runnable);
	}

	/**
	 * showIVRPage
	 * @param ivrInfo
	 */
	public void showIvrPage(final IvrInfo ivrInfo) {
		logger.debug("showIVRPage()");
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final JPanel mainPanel = new JPanel();
				mainPanel.setLayout(new BorderLayout());
				mainPanel.setBackground(Color.WHITE);

				initIvrPanel(mainPanel, ivrInfo);

				_stylesheet.applyTo(mainPanel);
				popupPanel(mainPanel,"Patient IVR Info",new Size(800, 600),"showIVRData");
			}
		};

		invokeAndWait(runnable);
	}

	/** invokeAndWait makes sure that the invocation is run on the Swing EDT
	 *
	 * @param runnable work to do
	 */
	void invokeAndWait(Runnable runnable) {

		// Runs inline on the EDT because SwingUtilities.invokeAndWait throws an Error when called
		// from the EDT.
		try {
			if(SwingUtilities.isEventDispatchThread()) {
				runnable.run();
			}
			else {
				SwingUtilities.invokeAndWait(runnable);
			}
		}
		catch (Exception e) {
			// Exceptions from the work or from the wait are only logged, so callers never see a
			// failure. Errors are not caught here.
			logger.error(e);
		}

	}

	/** create a new tabbed pane, add the CorrespondenceHeader panel and intialze for the
	 *  correspondence scanning, then add the panel.
	 *  @param mainPanel mainPanel
	 *	@param correspondenceScanningInfo the correspondence being scanned
	 */
	void initCorrespondenceScanPanel(final JPanel mainPanel, final CorrespondenceScanningInfo correspondenceScanningInfo) {

		// Clearing first lets the same panel be reinitialised.
		mainPanel.removeAll();

		final JTabbedPane tabbedPane = new JTabbedPane();

		final CorrespondenceHeaderPanel headerPanel = new CorrespondenceHeaderPanel(correspondenceScanningInfo, true);

		tabbedPane.addTab("Correspondence",headerPanel.getMainPanel());

		mainPanel.add(tabbedPane);

		headerPanel.setListener(new CorrespondenceHeaderPanel.Listener() {
			@Override
			public void scanBatchCreated(ScanBatch scanBatch,IndexOptionEnum indexOption) {
				// Passes false, so closing a correspondence scan does not reopen any panel.
				replaceMainPanelWithScanDetailPanel(mainPanel,scanBatch,true, indexOption, correspondenceScanningInfo, false);
			}
		});

		GuiHelper.doLayoutHack(mainPanel);
	}

	/** create a new tabbed pane, add the IVR info and add the panel.
	 * 	@param mainPanel mainPanel
	 *	@param ivrInfo the IVR info to show
	 */
	void initIvrPanel(final JPanel mainPanel, final IvrInfo ivrInfo) {

		mainPanel.removeAll();

		final JTabbedPane tabbedPane = new JTabbedPane();

		final IvrPanel ivrPanel = new IvrPanel(ivrInfo);

		tabbedPane.addTab("IVR Info",ivrPanel.getMainPanel());

		mainPanel.add(tabbedPane);

		GuiHelper.doLayoutHack(mainPanel);
	}

	/** create a new tabbed pane, add the ScanHeader panel and intialze for the
	 *  non-correspondence scanning, then add the panel.
	 *  @param mainPanel mainPanel
	 */
	void initCreateScanBatchPanel(final JPanel mainPanel) {

		mainPanel.removeAll();

		final JTabbedPane tabbedPane = new JTabbedPane();

		final ScanHeaderPanel headerPanel = new ScanHeaderPanel(true);

		tabbedPane.addTab("Scanning",headerPanel.getMainPanel());

		List<User> coders = ListX.create();

		// The same coder list is shared by the Import tab and the FileMonitor.
		for(User user:User.selectAll()) {
			if(user.isCoder()) {
				coders.add(user);
			}
		}

		AutoImportBatchProgressPanel autoImportBatchProgressPanel = new AutoImportBatchProgressPanel();

		tabbedPane.addTab("Import",new ImportBatchPanel(coders).getPanel());
		tabbedPane.addTab("Stragglers",new StragglerPanel().getPanel());
		tabbedPane.addTab("Progress",autoImportBatchProgressPanel.getPanel());

		mainPanel.add(tabbedPane);

		FileMonitor fileMonitor = _injector.getInstance(FileMonitor.class);
		fileMonitor.setCoders(coders);
		// Feeds import progress into the Progress tab.
		fileMonitor.progressMonitors.addListener(autoImportBatchProgressPanel);

		headerPanel.setListener(new ScanHeaderPanel.Listener() {
			@Override
			public void scanBatchCreated(ScanBatch scanBatch,IndexOptionEnum indexOption) {
				// Passes true: when the scan detail closes, a fresh create-batch window opens.
				replaceMainPanelWithScanDetailPanel(mainPanel,scanBatch,true, indexOption, null, true);
			}
		});

		GuiHelper.doLayoutHack(mainPanel);
	}

	/** popupPanel
	 *
	 * @param panel what to popup
	 * @param title the title
	 * @param name the name of the frame
	 */
	private void popupPanel(JComponent panel,String title, String name) {
		// A null size makes the frame use pack().
		popupPanel(panel, title, null, name);
	}

	/** popupPanel
	 *
	 * @param panel what to popup
	 * @param title the title
	 * @param size optional size, will use pack if not set
	 * @param name the name of the frame
	 */
	private void popupPanel(JComponent panel,String title,Size size,String name) {

		JFrame frame = new JFrame();

		frame.getContentPane().setBackground(Color.WHITE);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.setLayout(new BorderLayout());
		frame.setBackground(Color.WHITE);

		frame.add(panel);

		frame.setTitle(title);

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent event) {
				logger.debug("frame/window listener windowClosed()");
				super.windowClosed(event);
			}
		});

		if(size==null) {
			frame.pack();
		}
		else {
			frame.setSize(size.asDimension());
		}

		// Only frames with a non-blank name are handed to FrameStateMarshaller. Unnamed frames
		// skip it.
		if(StringX.isNotBlank(name)) {
			frame.setName(name);
			DependencyInjector.getInstance(FrameStateMarshaller.class).attach(frame);
		}

		// DISPOSE_ON_CLOSE makes closing fire windowClosed, which drives the purge registered in
		// addVisibleFrame.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);

		WindowActivator.activateWindow(title);

		// Must follow setVisible(true). The purge inside addVisibleFrame drops any frame that is
		// not visible, so adding earlier would remove this frame at once.
		addVisibleFrame(frame);
	}	

	/** remember a visible frame so it can be tracked by getVisibleWindows() and
	 *  purged once it is closed
	 *
	 * @param frame visible frame
	 */
	public void addVisibleFrame(JFrame frame) {
		_visibleWindows.add(frame);
		_cleanupNeeded = true;
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// Defers the purge to a later EDT event, after the close handling has finished.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						purgeNonvisibleWindows();
					}
				});
			}
		});
		// Also clears out any tracked frames that closed without an event.
		purgeNonvisibleWindows();
		logger.debug("adding visible window count {} window {}",getVisibleWindows().size(),frame.getTitle());
	}

	/** make sure our shadow _visibleWindows are only those that are really visible
	 */
	private void purgeNonvisibleWindows() {
		for(Window frame:getVisibleWindows()) {
			// A frame stays only while it is both visible and displayable. A hidden but undisposed
			// frame is disposed here.
			if(frame!=null && frame.isVisible() && frame.isDisplayable()) {
				// good
			}
			else {
				frame.dispose();
				_visibleWindows.remove(frame);
				logger.debug("removing non-visible window count {} window {}",getVisibleWindows().size(),frame);
			}
		}
		// The flag is cleared before queueing, so later purges with an empty list do not queue the
		// cleanup again until another frame is added.
		if(getVisibleWindows().size()==0 && _cleanupNeeded) {
			_cleanupNeeded = false;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// A window opened since the purge (the next create window) still needs the
					// session; its own close brings the cleanup back.
					if(getVisibleWindows().size()!=0) {
						return;
					}
					logger.debug("doing gui cleanup");
					ClientScanningDao dao = DependencyInjector.getInstance(ClientScanningDao.class);
					// Runs only when no tracked popup is open.
					dao.resetSession();
					for(int loopNum=1; loopNum<=1; loopNum++) {
						logger.debug("before doing GC "+loopNum);
						SystemX.logMemoryUsage();
						java.lang.Runtime.getRuntime().gc();
						logger.debug("after doing GC "+loopNum);
						SystemX.logMemoryUsage();
					}
				}
			});
		}
	}

	/**
	 * This frame is never added to _visibleWindows. It is neither purged nor counted, so it does
	 * not hold off the cleanup.
	 */
	public JFrame showDeveloperHelperPanel() {
		_showDeveloperHelperFrame = true;
		_developerHelperFrame = new JFrame();
		_developerHelperFrame.setTitle("Standalone AHS Scanning App");
		DeveloperHelperPanel panel = DependencyInjector.getInstance(DeveloperHelperPanel.class);
		_developerHelperFrame.add(panel);
		_developerHelperFrame.pack();
		_developerHelperFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_developerHelperFrame.setVisible(true);
		return _developerHelperFrame;
	}

	/**
	 * Detaches children, models and listeners depth-first. Each step has its own try, so one
	 * failure does not stop the rest. Anything else is logged, not thrown.
	 */
	void removeChildrenDescending(Component cmp) {

		try {

			//so try and remove listeners if this Component has them and try and free up memory
			if(cmp instanceof Container) {
				Container cont = (Container) cmp;
				for (int index = 0; index < cont.getComponentCount(); index++) {
					// Children must be visited before removeAll(); afterwards getComponentCount()
					// is 0.
					removeChildrenDescending(cont.getComponent(index));
				}
				try {
					cont.removeAll();
				} catch (Exception ignored) {
				}

				try {
					cont.setLayout(null);
				} catch (Exception ignored) {
				}
			}

			if(cmp instanceof JComboBox) {
				JComboBox combo = (JComboBox) cmp;
				try {
					combo.setModel(new DefaultComboBoxModel());
				}
				catch (Exception ignored) {
				}
				for(ItemListener listener:combo.getItemListeners()) {
					try {
						combo.removeItemListener(listener);
					}
					catch(Exception ignored) {
					}
				}
				for(ActionListener listener:combo.getActionListeners()) {
					try {
						combo.removeActionListener(listener);
					}
					catch(Exception ignored) {
					}
				}
			}

			if(cmp instanceof JTable) {
				JTable table = (JTable) cmp;
				// Swaps in an empty model and drops the sorter.
				table.setModel(new DefaultTableModel());
				table.setRowSorter(null);
			}

			for(PropertyChangeListener listener:cmp.getPropertyChangeListeners()) {
				try {
					cmp.removePropertyChangeListener(listener);
				}
				catch (Exception ignored) {
				}
			}

			for(ComponentListener listener:cmp.getComponentListeners()) {
				try {
					cmp.removeComponentListener(listener);
				}
				catch (Exception ignored) {
				}
			}

			if(cmp instanceof JComponent) {
				JComponent jCmp = (JComponent) cmp;
				AncestorListener ancestorListeners[] = jCmp.getAncestorListeners();
				for(AncestorListener ancestorListener:ancestorListeners) {
					jCmp.removeAncestorListener(ancestorListener);
				}

				try {
					Field listenerField = jCmp.getClass().getField("listenerList");
					listenerField.setAccessible(true);
					listenerField.set(jCmp,null);
				}
				catch (Exception ignored) {
				}
			}
		}
		catch (Exception e) {
			logger.warn("error removing {} - {}",cmp.getClass(),cmp,e);
		}
	}

    /** Replace the contents of the mainPanel with a ScanDetailPanel, optionally set up for correspondence,
     *  then do the layout hack.
     *
     * @param mainPanel what to clear
     * @param batch the batch to scan
     * @param createMode are we creating a new set or is this a new panel.
     * @param indexOption The index option of the first file 
     * @param correspondenceScanningInfo the correspondence info, or null when not scanning correspondence
     * @param showScanBatchAfterFinish reopen the create scan batch panel once this one closes
     */
	private void replaceMainPanelWithScanDetailPanel(final JPanel mainPanel,final ScanBatch batch,final boolean createMode, final IndexOptionEnum indexOption, final CorrespondenceScanningInfo correspondenceScanningInfo, final boolean showScanBatchAfterFinish) {
		final ScanDetailPanel scanDetailPanel = new ScanDetailPanel(batch,createMode, indexOption, correspondenceScanningInfo);
		mainPanel.removeAll();
		mainPanel.add(scanDetailPanel.getMainPanel());
		scanDetailPanel.setListener(new ScanDetailPanel.Listener() {
			@Override
			public void closing(boolean forced) {
				// The window is found through mainPanel, which must still be inside the frame at
				// this point.
				Window windowAncestor = SwingUtilities.getWindowAncestor(mainPanel);
				windowAncestor.setVisible(false);
				windowAncestor.dispose();
				// The purge runs first so the closed frame leaves the list before
				// showCreateScanBatchPanel adds a new one. That call is on the EDT, so it runs
				// inline.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						purgeNonvisibleWindows();
						if(showScanBatchAfterFinish) {
							showCreateScanBatchPanel();
						}
					}
				});

			}
		});
		
		GuiHelper.doLayoutHack(mainPanel);
	}
	}
