/*
 * Lets a user search the referrals of one division and pick one from a table. Pressing Enter in
 * the search field calls doSearch, which skips a repeat of the last search and otherwise runs the
 * lookup as a scheduled task that fills the table. popupSelector wraps an injected instance in a
 * modal dialog, sets the division, runs an initial search and waits. The first row selected hides
 * the dialog and is returned, or null if the dialog closes first.
 */
package com.valraria.client.scanning.gui;

import com.valraria.core.virtualmanager.ReferralDTO;
import com.valraria.corp.Division;
import com.valraria.corp.Location;
import com.valraria.scanning.dao.ScanningDao;
import com.google.inject.Inject;

import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.model3.guice.DependencyInjector;
import net.model3.lang.ThreadScheduler;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.swing.GuiHelper;
import net.model3x.swing.BeanListener;
import net.model3x.swing.M3Panel;
import net.model3x.swing.SmartTable;
import net.model3x.swing.uistate.FrameStateMarshaller;

@SuppressWarnings("unused")
public class ReferralSelector
{
	static final Logger logger = LoggerHelper.getLogger();

	SmartTable<ReferralDTO> _table = SmartTable.create(ReferralDTO.class);

	JTextField _searchField = new JTextField();

	M3Panel _panel = new M3Panel("fill");

	Division _division;
	/**
	 * Set as soon as a search task is submitted, not when it finishes, so pressing Enter again on
	 * unchanged text submits nothing.
	 */
	String _currentSearch; // the last actual search performed.

	/**
	 * Filled only when the instance comes from the injector, as in popupSelector; doSearch needs
	 * it.
	 */
	@Inject ThreadScheduler _threadScheduler;

	public ReferralSelector()
	{
		TableCellRenderer rightAlign = new DefaultTableCellRenderer();
		((DefaultTableCellRenderer)(rightAlign)).setHorizontalAlignment(SwingConstants.RIGHT);

		_table.getModel().clearColumns();
		_table.getModel().addColumn(ReferralDTO.$id);
		_table.getModel().addColumn(ReferralDTO.$name);
		_table.getModel().addColumn(ReferralDTO.$address);
		_table.getModel().addColumn(ReferralDTO.$city);
		_table.getModel().addColumn(ReferralDTO.$state);
		_table.getModel().addColumn(ReferralDTO.$zip);

		_panel.add(_searchField, "wrap, growx");
		_panel.add(new JScrollPane(_table), "wrap, grow");

		_searchField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				if (e.getKeyChar() == '\n')
				{
					doSearch();
				}
			}
		});
	}

	public M3Panel getPanel()
	{
		return _panel;
	}

	void doSearch()
	{
		final String newSearch = _searchField.getText();

		// A null _currentSearch makes the first call always search, including the empty-text
		// search popupSelector runs before showing the dialog.
		if ((_currentSearch == null) || (!_currentSearch.equals(newSearch)))
		{
			_threadScheduler.submit("patientSearch", new Runnable()
			{
				public void run()
				{
					ScanningDao dao = ScanningDao.Impl.get();

					// Uses the division set by popupSelector; searches before it is set pass null.
					List<ReferralDTO> referralDtos = dao.referralLookup(_division, newSearch);
					_table.setRows(referralDtos);
				}
			});

			_currentSearch = newSearch;
		}
	}

	public void addSimpleSelectionListener(BeanListener<ReferralDTO> listener)
	{
		_table.addSimpleSelectionListener(listener);
	}

	public static ReferralDTO popupSelector(Location loc, java.awt.Component source)
	{
		// The location's division is passed on and must be set.
		return popupSelector(loc.division.get(), source);
	}

	public static ReferralDTO popupSelector(Division division, java.awt.Component source)
	{
		// Lets the listener hand the selection back to the caller; it stays null if no row is
		// selected.
		final AtomicReference<ReferralDTO> ref = new AtomicReference<ReferralDTO>();

		Window parent = GuiHelper.getWindowAncestor(source);
		final JDialog dialog = new JDialog(parent);

		dialog.setName("referralSelector");
		dialog.setTitle("Referring Doctor");
		dialog.setModalityType(JDialog.ModalityType.DOCUMENT_MODAL);

		ReferralSelector selector = DependencyInjector.getInstance(ReferralSelector.class);
		selector._division = division;

		selector.addSimpleSelectionListener(new BeanListener<ReferralDTO>()
		{
			public void beanEvent(ReferralDTO bean)
			{
				ref.set(bean);
				// Hiding the modal dialog lets setVisible(true) below return.
				dialog.setVisible(false);
			}
		});

		dialog.getContentPane().add(selector.getPanel());

		dialog.pack();

		// Stretches the packed height to leave room for rows, e.g. 200 pixels becomes 500.
		int newHeight = (int)(dialog.getHeight() * 2.5);
		dialog.setSize(dialog.getWidth(), newHeight);
		GuiHelper.center(source, dialog);

		selector.doSearch();

		FrameStateMarshaller marshaller = DependencyInjector.getInstance(FrameStateMarshaller.class);
		marshaller.attach(dialog);

		// Blocks here until the dialog is hidden by a selection or closed.
		dialog.setVisible(true);

		return ref.get();
	}
}
