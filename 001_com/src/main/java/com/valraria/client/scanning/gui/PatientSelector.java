package com.valraria.client.scanning.gui;

import com.valraria.core.virtualmanager.PatientDTO;
import com.valraria.corp.Division;
import com.valraria.corp.Location;
import com.valraria.scanning.dao.ScanningDao;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import net.model3.guice.DependencyInjector;
import net.model3.lang.ThreadScheduler;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.swing.GuiHelper;
import net.model3x.swing.BeanListener;
import net.model3x.swing.M3Panel;
import net.model3x.swing.SmartTable;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

/**
 * Search for patients and show the matches. When one is selected, return the patient.
 */
public class PatientSelector {

	/** for logging */
	static final Logger logger = LoggerHelper.getLogger();

	/** show the list */
	SmartTable<PatientDTO> _table = SmartTable.create(PatientDTO.class);

    JTextField _searchField = new JTextField();

    M3Panel _panel = new M3Panel("fill");

    Division _division;

    /**
     * This is the last text submitted. Pressing Enter again with the same text does not query
     * again.
     */
    String _currentSearch = null;

    BusyCursorHelper _busyCursorHelper = new BusyCursorHelper();

    /**
     * Field injection. popupSelector gets the instance from DependencyInjector, so this is filled
     * there.
     */
    @Inject
    ThreadScheduler _threadScheduler;

	public PatientSelector() {

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);

        _table.getModel().clearColumns();
        _table.getModel().addColumn(PatientDTO.$number);
        _table.getModel().addColumn(PatientDTO.$first);
        _table.getModel().addColumn(PatientDTO.$middle);
        _table.getModel().addColumn(PatientDTO.$last);
        _table.getModel().addColumn(PatientDTO.$ssn);
        _table.getModel().addColumn(PatientDTO.$chartNumber);
        _table.getModel().addColumn(PatientDTO.$birthDate);
        _table.getModel().addColumn(PatientDTO.$homePhone);

        _panel.add(_searchField,"wrap, growx");

		JScrollPane scrollPane = new JScrollPane(_table);
        _panel.add(scrollPane,"wrap, grow");

        _searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Only Enter starts a search; typing alone does not.
				if(e.getKeyChar()=='\n') {
					doSearch();
				}
			}
		});
    }

    /** setDivision
     *
     * @param division what to filter
     */
	public void setDivision(Division division) {
		_division = division;
	}

    private JXLayer<JComponent> _layer;

    /** wrap the panel in a layer so the busy cursor helper sees mouse motion */
    Component getWrappedPanel() {
        // Built once, so repeated calls return the same layer and _panel is never added to a
        // second parent.
        if (_layer == null) {
			AbstractLayerUI<JComponent> layerUI = new AbstractLayerUI<JComponent>() {
				private static final long serialVersionUID = 1L;
				@Override protected void processMouseMotionEvent(MouseEvent e, JXLayer<? extends JComponent> l) {
					_busyCursorHelper.processMouseMotionEvent(e);
				}
			};
            _layer = new JXLayer<JComponent>(_panel);
            _layer.setUI(layerUI);
        }
        return _layer;
    }

	void doSearch() {

		/** the search term;
		 */
		final String searchText = _searchField.getText();

		// The first search always runs, even with empty text, because _currentSearch starts as
		// null.
		if(_currentSearch==null || ! _currentSearch.equals(searchText)) {

			Runnable searchPatientsRunnable = new Runnable() {
				@Override
				public void run() {

					// This runs on a scheduler thread, so cursor changes are posted to the EDT.
					// The finally block restores the cursor even if the lookup throws.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							_busyCursorHelper.setBusyCursor();
						}
					});

					try {
				    	ScanningDao dao = ScanningDao.Impl.get();
			    		final List<PatientDTO> list = dao.patientLookup(_division, searchText);
			    		// The lookup runs on the scheduler thread; the rows go to the table on the EDT.
			    		SwingUtilities.invokeLater(new Runnable() {
			    			@Override
			    			public void run() {
			    				_table.setRows(list);
			    			}
			    		});
					}
					finally {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								_busyCursorHelper.setDefaultCursor();
							}
						});
					}
				}
			};

			_threadScheduler.submit("patientSearch",searchPatientsRunnable);
			// Recorded at submission, not on completion. A failed search with the same text is not
			// retried.
			_currentSearch = searchText;
		}

	}

    /** add a double click listener
     *
     * @param beanListener the listener
     */
    public void addSimpleSelectionListener(BeanListener<PatientDTO> beanListener) {
    	_table.addSimpleSelectionListener(beanListener);
    }

    /** popup the panel and wait for a selection
     *
     * @param location its division is used to filter the search
     * @param parent who is the parent so this dialog centers properly
     * @return patient chosen or null if closed without a selection
     */
    public static PatientDTO popupSelector(Location location, Component parent) {
    	return popupSelector(location.division.get(), parent);
    }

    /** popup the panel and wait for a selection
     *
     * @param division what to filter
     * @param parent who is the parent so this dialog centers properly
     * @return patient chosen or null if closed without a selection
     */
    public static PatientDTO popupSelector(Division division, Component parent) {

    	// The listener fills this in. It stays null if the dialog closes without a selection.
    	final AtomicReference<PatientDTO> selected = new AtomicReference<>();

    	Window parentWindow = GuiHelper.getWindowAncestor(parent);

        final JDialog dialog = new JDialog(parentWindow);
        // Document-modal, so setVisible(true) below blocks until the dialog is hidden.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        final PatientSelector instance = DependencyInjector.getInstance(PatientSelector.class);
        instance.setDivision(division);
        instance.addSimpleSelectionListener(new BeanListener<PatientDTO>() {
			@Override
			public void beanEvent(PatientDTO bean) {
				selected.set(bean);
				// Hiding the dialog releases the modal setVisible(true) call in popupSelector.
				dialog.setVisible(false);
			}
		});

        Component wrappedPanel = instance.getWrappedPanel();

        dialog.getContentPane().add(wrappedPanel);
		dialog.pack();

		// taller
		dialog.setSize(dialog.getWidth(),(int) (dialog.getHeight()*2.5));

		// center parent
		GuiHelper.center(parent,dialog);

		// Starts the first search before the dialog blocks, using the empty initial text.
		instance.doSearch();

		// swing needs to wait here
		dialog.setVisible(true);
		dialog.dispose();

		return selected.get();
    }
}
