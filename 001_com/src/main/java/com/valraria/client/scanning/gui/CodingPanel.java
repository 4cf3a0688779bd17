/*
 * Builds and drives a Swing screen for working on one patient file of a scan batch at a time. It
 * has a title bar with file navigation, charge and note entry, tables of pending and saved charges
 * and notes, a stage history dialog and an image viewer. Nothing is written at once: charge and
 * note edits go into two ChangeSet fields and patient number edits set _updatesPending.
 * applyChanges then asks for the next stage and user, hands the writes and the stage change to
 * DaoBackgroundExecutor, and resets tracking. Moving between files goes through
 * calcNextPrevButtonsState, which first offers to apply or discard pending changes, while F4, F5,
 * F6 and the viewer's new-file button split the file at the viewed page on worker threads.
 */
package com.valraria.client.scanning.gui;

import com.valraria.core.scanning.gui.ImageProxy;
import com.valraria.core.scanning.gui.ImageProxyPopupFactory;
import com.valraria.core.scanning.gui.ScannedImageProxy;
import com.valraria.core.util.DeployEdgeProperties;
import com.valraria.core.virtualmanager.PatientDTO;
import com.valraria.corp.BaseBusinessBean;
import com.valraria.corp.CodingCharge;
import com.valraria.corp.PatientFile;
import com.valraria.corp.PatientFileTransaction;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.User;
import com.valraria.corp.WorkflowNote;
import com.valraria.corp.WorkflowNoteType;
import com.valraria.corp.dto.CompanyCPTCodes;
import com.valraria.corp.dto.ScanBatchDTO;
import com.valraria.corp.rules.Rule;
import com.valraria.corp.rules.RuleManager;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.DaoBackgroundExecutor;
import com.valraria.scanning.dao.ScanningDao;
import com.valraria.util.ChangeSet;
import com.valraria.util.Formatters;
import com.valraria.util.PrintingService;
import com.valraria.util.TimeZoneFixer;
import com.valraria.util.UserContext;

import css.CssHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.model3.bean.converters.ConverterAdapter;
import net.model3.chrono.DateOnly;
import net.model3.chrono.DateTime;
import net.model3.collections.ListX;
import net.model3.collections.SetX;
import net.model3.guice.DependencyInjector;
import net.model3.lang.ObjectX;
import net.model3.lang.StringX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.swing.GuiHelper;
import net.model3.util.DateX;
import net.model3x.swing.AbstractColumnHandler;
import net.model3x.swing.BeanTableModel;
import net.model3x.swing.M3Panel;
import net.model3x.swing.domviewer.ComponentTreeModelBuilder;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.JXTaskPane;

/**
 * One instance owns every widget and all edit state for a single coding window; getPanel or
 * getWrappedLayer hands out the component that holds it.
 */
@SuppressWarnings("serial")
public final class CodingPanel {

	/**
	 * This launches the panel on its own through the private constructor, which passes empty CPT
	 * codes and batch DTO.
	 */
	public static void main (String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		// Without the server the preview has no note types.
		WorkflowNotePanel._noteTypes = new ArrayList<WorkflowNoteType>();
		frame.add (new CodingPanel().getPanel());

		ComponentTreeModelBuilder.addFrameMenus();

		frame.pack();
		frame.setVisible (true);
	}

	private static final Log logger = LogHelper.getLog();
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the default zoom factor and the image prefetch threshold and range read by
	 * setPatientFile and scheduleImageDownloading.
	 */
	private final DeployEdgeProperties _deployEdgeProperties = DependencyInjector.getInstance (DeployEdgeProperties.class);
	/**
	 * Used only by the split thread in processPatientFileSplit; applyChanges and saveNotes write
	 * through ScanningDao.Impl.get() instead.
	 */
	private final ClientScanningDao _dao = DependencyInjector.getInstance (ClientScanningDao.class);

	private final ScanBatchDTO _scanBatchDTO;
	/**
	 * The viewer calls imageChanged when the shown image changes, and that reschedules prefetching
	 * around the new image in large batches.
	 */
	private final ImageViewer _imageViewer = new ImageViewer (new ImageViewer.Listener() {
		@Override
		public void imageChanged () {
			CodingPanel.this.scheduleImageDownloading();
		}
	});
	/**
	 * Batch of the current file; applyChanges adds inserted charges to it and removes deleted
	 * charges and notes from it in memory before the database work is queued.
	 */
	private ScanBatch _scanBatch;
	private PatientFile _patientFile;
	/**
	 * Both counters start at the file's highest saved sequence in setPatientFile and are
	 * incremented before each use, so with a maximum of 4 the next new charge gets sequence 5.
	 */
	private int _chargeSequenceCounter;
	private int _noteSequenceCounter;
	private EntityComboBoxModel<PatientFile> _visitsModel;
	/**
	 * Visible images of the whole batch, loaded only when the batch changes;
	 * scheduleImageDownloading finds the current image in this list by id.
	 */
	private List<ScannedImage> _batchVisibleImages;

	// charges
	private JTable _codingChargesTable;
	private BeanTableModel<CodingCharge> _codingChargesModel;
	private JScrollPane _codingChargesTableScrollPane;
	private JXTaskPane _chargesTaskPane;

	// notes
	private JTable _notesTable;
	private BeanTableModel<Note> _notesModel;
	private JScrollPane _notesTableScrollPane;
	private JXTaskPane _notesTaskPane;

	private BeanTableModel<PatientFileTransaction> _historyModel;
	private JScrollPane _historyTableScrollPane;

	private WorkflowNotePanel _workflowNotePanel;
	private final ChargeEntryPanel _chargeEntryPanel;
	/**
	 * The two change sets are replaced, not emptied, by clearChangeTracking, so a background job
	 * that took the old reference still sees the edits it was given.
	 */
	private ChangeSet<CodingCharge> _chargesChangeSet = ChangeSet.create();

	private ChangeSet<Note> _notesChangeSet = ChangeSet.create();
	private final CodingTitlePanel _codingTitlePanel = new CodingTitlePanel();
	/**
	 * Set by the "Enter Patient #" popup item, whose edits live on the PatientFile and not in
	 * either change set; hasPendingChanges counts it alongside them.
	 */
	private boolean _updatesPending = false;
	/**
	 * Files already applied during this batch's session; cleared whenever setPatientFile moves to
	 * another batch and checked by applyChanges only when forceNextPageOnUpdateStageDialog is
	 * true.
	 */
	Set<PatientFile> _updatedPatientFiles = SetX.create();

	CompanyCPTCodes _cptCodes;
	/**
	 * The row constraints given here are set again in initPartDeux once it knows whether the
	 * charge entry pane is shown.
	 */
	private final M3Panel _root = new M3Panel ("ins 20,fill", "", "[][][][][][grow]");
	private final M3Panel _scrollContainer = new M3Panel ("fill, ins 0");
	/**
	 * Guards against adding the hourglass label to the layered pane more than once.
	 */
	private boolean _hourglassAdded = false;
	/**
	 * contains always returns false, so the label never counts as under the mouse and clicks fall
	 * through to the components beneath it while it is shown.
	 */
	JLabel _ahsHourglass = new JLabel() {
		@Override
		public boolean contains (int x, int y) {
			return false;
		}
	};
	/**
	 * Lets allowEntry return true in the standalone preview, where no user context is consulted.
	 */
	private boolean _testing;

	/**
	 * _cptCodes and _scanBatchDTO are set before the ChargeEntryPanel is built and before
	 * initPartDeux reads showMedicalRecordNum; the tables must exist before setPatientFile fills
	 * them, which is why initPartDeux runs first.
	 */
	public CodingPanel (PatientFile initialPatientFile, CompanyCPTCodes cptCodes, ScanBatchDTO scanBatchDTO) {
		_ahsHourglass.setIcon (new ImageIcon (this.getClass().getClassLoader().getResource ("ahs-hourglass.gif")));
		_ahsHourglass.setSize (_ahsHourglass.getPreferredSize());
		_ahsHourglass.setVisible (false);
		_testing = false;
		_cptCodes = cptCodes;
		_scanBatchDTO = scanBatchDTO;
		_chargeEntryPanel = new ChargeEntryPanel (_cptCodes, _scanBatchDTO);
		_root.setBackground (Color.WHITE);
		initPartDeux();
		if (initialPatientFile != null) {
			setPatientFile (initialPatientFile);
		}

		initHotKeys();
	}

	/**
	 * Loads no patient file and sets _testing, so the entry controls appear without a signed-in
	 * user.
	 */
	private CodingPanel () {
		_ahsHourglass.setIcon (new ImageIcon (this.getClass().getClassLoader().getResource ("ahs-hourglass.gif")));
		_ahsHourglass.setSize (_ahsHourglass.getPreferredSize());
		_ahsHourglass.setVisible (false);
		_testing = false;
		_testing = true;
		_cptCodes = new CompanyCPTCodes();
		_scanBatchDTO = new ScanBatchDTO();
		_chargeEntryPanel = new ChargeEntryPanel (_cptCodes, _scanBatchDTO);
		_root.setBackground (Color.WHITE);
		initPartDeux();
		initHotKeys();
	}

	/**
	 * Each branch tests only the key code; F8 and the paging and zoom keys mark the event
	 * consumed, so the dispatcher returns true and the key goes no further.
	 */
	private void initHotKeys () {

		// The dispatcher is stored as a client property under the key "KeyEventDispatcher".
		// PanelPopupHelper registers it while the coding window is active and passes it key
		// presses only, since it checks the key code, not the event type.
		_root.putClientProperty ("KeyEventDispatcher", new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent (KeyEvent e) {
				boolean eventConsumed = false;

				if (e.getKeyCode() == KeyEvent.VK_F8) {
					eventConsumed = true;
					updateAndGotoNextPatientFile();
				} else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
					eventConsumed = true;
					_imageViewer.previousPage();
				} else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
					eventConsumed = true;
					_imageViewer.nextPage();
				} else if (e.getKeyCode() == KeyEvent.VK_ADD) {
					eventConsumed = true;
					_imageViewer.zoomIn();
				} else if (e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
					eventConsumed = true;
					_imageViewer.zoomOut();
				} else if (e.getKeyCode() == KeyEvent.VK_F4) {
					logger.debug ("User pressed F4. Submitting patient file split using chooseNextStageThenSplit.");
					submitPatientFileSplit (PatientFileSplitType.chooseNextStageThenSplit);
				} else if (e.getKeyCode() == KeyEvent.VK_F5) {
					logger.debug ("User pressed F5. Submitting patient file split using gotoNextStageThenSplit.");
					submitPatientFileSplit (PatientFileSplitType.gotoNextStageThenSplit);
				} else if (e.getKeyCode() == KeyEvent.VK_F6) {
					logger.debug ("User pressed F6. Submitting patient file split using splitAndClose.");
					submitPatientFileSplit (PatientFileSplitType.splitAndClose);
				}

				return eventConsumed;
			}
		});

	}

	public JPanel getPanel () {
		return _scrollContainer;
	}

	/**
	 * Runs once per instance and builds every table, listener and pane; setPatientFile later only
	 * swaps rows and selections into what is built here.
	 */
	void initPartDeux () {
		_scrollContainer.add (_root, "grow");
		String defaultZoom = _deployEdgeProperties.getDefaultZoom();
		// A non-numeric zoom property is logged and ignored, leaving the viewer with whatever
		// default zoom it already had.
		try {
			logger.debug ("Setting default zoom factor to {}", defaultZoom);
			_imageViewer.setDefaultZoomFactor (Integer.parseInt (defaultZoom));
		} catch (NumberFormatException e) {
			logger.error ("Default zoom property has invalid config value | {}", defaultZoom);
		}
		_root.setName ("RootPanel");
		_scrollContainer.setName ("ScrollContainer");
		_workflowNotePanel = new WorkflowNotePanel (new WorkflowNotePanel.Listener() {
			@Override
			public void enterPressed () {
				// The counter is bumped first, so a file whose highest saved note sequence is 2
				// gets 3 for its first new note.
				_noteSequenceCounter++;
				Note note = new Note (_workflowNotePanel.getNoteTF().getText(), _workflowNotePanel.getNoteTypeModel().getSelectedEntity(), _noteSequenceCounter);
				_notesModel.addRow (note);
				_notesModel.fireTableDataChanged();
				updateTaskpaneTitles();
				// The change-set listener installed by clearChangeTracking also refreshes the task
				// pane titles on this insert.
				_notesChangeSet.insert (note);

				_notesTaskPane.invalidate();
				_notesTaskPane.validate();
				_notesTaskPane.repaint();
				_root.invalidate();
				_root.validate();
				_root.repaint();
				_root.repaint();
			}

			@Override
			public void cancelPressed () {
			}
		});

		_imageViewer.getCloseButton().setVisible (false);
		_chargeEntryPanel.setChargeEntryPanelListener (new ChargeEntryPanel.Listener() {
			@Override
			public void applyCodingCharge (CodingCharge charge, boolean update) {
				logger.debug ("applying coding charge {} update = {}", charge.procedureCode, update);
				// An update only marks the charge as changed; a new charge is given the next
				// sequence, the patient file's header data and the image now in view before it is
				// tracked and shown.
				if (update) {
					_chargesChangeSet.update (charge);
				} else {
					_chargeSequenceCounter++;
					charge.sequence.set (_chargeSequenceCounter);
					charge.updateHeaderInfo (_patientFile);
					charge.image.set (getCurrentImage());
					_chargesChangeSet.insert (charge);
					_codingChargesModel.addRow (charge);
				}
				_codingChargesModel.fireTableDataChanged();
				updateTaskpaneTitles();
			}
		});

		_codingChargesModel = new BeanTableModel<CodingCharge>();
		final int narrowWidth = 4;
		final int imageWidth = 6;
		final CodingCharge meta = CodingCharge.Meta;
		// The date passes through TimeZoneFixer and is shown by the Date renderer registered
		// below.
		_codingChargesModel.addColumn (new AbstractColumnHandler<CodingCharge>("Date of Service", Date.class) {
			@Override
			public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
				return TimeZoneFixer.fixDate (rowBean.dateOfService.get());
			}
		});
		_codingChargesModel.addColumn (meta.locationId);
		_codingChargesModel.addColumn (meta.doctorId);

		// This optional column shifts the index of every column after it, which is why the edit
		// and remove columns are located by count further down.
		if (_scanBatchDTO.showMedicalRecordNum) {
			_codingChargesModel.addColumn (meta.medicalRecordNum);
		}

		_codingChargesModel.addColumn (meta.sequence);
		_codingChargesModel.addColumn (meta.procedureCode);
		// Shows the times-performed value that the CPT codes hold for the row's procedure code.
		_codingChargesModel.addColumn (new AbstractColumnHandler<CodingCharge>("BU", String.class) {
			@Override
			public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
				return "" + _cptCodes.lookupProcedure (rowBean.procedureCode.get()).getTimesPerformed();
			}
		}).setPreferredWidth (narrowWidth);

		_codingChargesModel.addColumn (meta.timesPerformed);
		_codingChargesModel.addColumn (meta.asaProcedureCode);
		// Empty when the row has no ASA code; otherwise shows the CPT times-performed value for
		// that code.
		_codingChargesModel.addColumn (new AbstractColumnHandler<CodingCharge>("BU", String.class) {
			@Override
			public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
				String code = rowBean.asaProcedureCode.get();
				if (StringX.isNotBlank (code)) { return _cptCodes.lookupProcedure (code).getTimesPerformed(); }
				return "";
			}
		}).setPreferredWidth (narrowWidth);

		_codingChargesModel.addColumn (meta.diagnosis1Code);
		_codingChargesModel.addColumn (meta.diagnosis2Code);
		_codingChargesModel.addColumn (meta.diagnosis3Code);
		_codingChargesModel.addColumn (meta.diagnosis4Code);
		_codingChargesModel.addColumn (meta.modifier1Code);
		_codingChargesModel.addColumn (meta.modifier2Code);
		_codingChargesModel.addColumn (meta.modifier3Code);
		_codingChargesModel.addColumn (meta.modifier4Code);
		// Joins all five condition code slots with single spaces into one cell.
		_codingChargesModel.addColumn (new AbstractColumnHandler<CodingCharge>("CC", String.class) {
			@Override
			public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
				List<String> conditionCodes = ListX.create();
				conditionCodes.add (rowBean.conditionCode1.get());
				conditionCodes.add (rowBean.conditionCode2.get());
				conditionCodes.add (rowBean.conditionCode3.get());
				conditionCodes.add (rowBean.conditionCode4.get());
				conditionCodes.add (rowBean.conditionCode5.get());
				return StringX.join (conditionCodes, " ");
			}
		}).setPreferredWidth (10);
		_codingChargesModel.addColumn (new AbstractColumnHandler<CodingCharge>("TC", String.class) {
			@Override
			public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
				return rowBean.transportationReason.get();
			}
		}).setPreferredWidth (2);

		// Shows the id of the image attached when the charge was entered, or an empty cell when
		// none was attached.
		_codingChargesModel.addColumn (new AbstractColumnHandler<CodingCharge>("Image", CodingCharge.class) {
			@Override
			public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
				if (rowBean.image.get() == null) { return ""; }
				return rowBean.image.get().id.get();
			}
		}).setPreferredWidth (imageWidth);

		// Counted before the button columns are added: 20 data columns without the medical record
		// number, so the edit button lands at index 20, or at 21 with it.
		int editColumnIndex = _codingChargesModel.getColumnCount();

		// Both button columns are blank editable cells, because JTable only passes clicks to a
		// cell editor on editable cells.
		if (allowEntry()) {
			AbstractColumnHandler<CodingCharge> column1;
			_codingChargesModel.addColumn (column1 = new AbstractColumnHandler<CodingCharge>("", 10, String.class) {
				@Override
				public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
					return "";
				}
			});
			column1.setEditable (true);
			AbstractColumnHandler<CodingCharge> column2;
			_codingChargesModel.addColumn (column2 = new AbstractColumnHandler<CodingCharge>("", 10, String.class) {
				@Override
				public Object getColumnValue (CodingCharge rowBean, int rowIndex) {
					return "";
				}
			});
			column2.setEditable (true);
		}

		_codingChargesTable = new JTable();
		_codingChargesTable.setModel (_codingChargesModel);
		_codingChargesModel.setPreferredWidths (_codingChargesTable.getColumnModel());

		_codingChargesTable.setDefaultRenderer (DateOnly.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent (JTable table, final Object value, boolean isSelected, boolean hasFocus, final int row, final int column) {
				return super.getTableCellRendererComponent (table, Formatters.formatMonthDayYear ((DateOnly) value), isSelected, hasFocus, row, column);
			}
			private static final long serialVersionUID = -449080283273538707L;
		});
		_codingChargesTable.setDefaultRenderer (Date.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent (JTable table, final Object value, boolean isSelected, boolean hasFocus, final int row, final int column) {
				return super.getTableCellRendererComponent (table, Formatters.formatMonthDayYear ((Date) value), isSelected, hasFocus, row, column);
			}
			private static final long serialVersionUID = 3114600830668161725L;
		});

		// The ButtonColumns are bound to the two indexes counted above, edit first and remove
		// second.
		if (allowEntry()) {

			ButtonColumn editButtonColumn = new ButtonColumn (_codingChargesTable, editColumnIndex);
			editButtonColumn.setButtonColumnListener (new ButtonColumn.ButtonColumnListener() {
				@Override
				public void buttonPressed (int row) {
					// The listener gets a view row, and the table is sorted, so it is mapped back
					// to the model row before the charge is looked up.
					int modelRow = _codingChargesTable.getRowSorter().convertRowIndexToModel (row);
					CodingCharge charge = _codingChargesModel.getRow (modelRow);
					showEditCodingChargeDialog (charge);
				}
			});
			editButtonColumn.setText ("edit");

			ButtonColumn removeButtonColumn = new ButtonColumn (_codingChargesTable, editColumnIndex + 1);
			removeButtonColumn.setButtonColumnListener (new ButtonColumn.ButtonColumnListener() {
				@Override
				public void buttonPressed (int row) {
					int modelRow = _codingChargesTable.getRowSorter().convertRowIndexToModel (row);
					CodingCharge charge = _codingChargesModel.getRow (modelRow);
					if (JOptionPane.showConfirmDialog (_codingChargesTable, "Are you sure you want to delete this coding charge?") == JOptionPane.YES_OPTION) {
						_codingChargesModel.getRows().remove (charge);
						_codingChargesModel.fireTableDataChanged();
						_chargesChangeSet.delete (charge);
					}
					// The selection is cleared whether or not the user confirmed the delete.
					_codingChargesTable.getSelectionModel().setSelectionInterval (-1, -1);
				}
			});
			removeButtonColumn.setText ("remove");
		}

		_chargesTaskPane = new JXTaskPane();

		_codingChargesTableScrollPane = new JScrollPane (_codingChargesTable);
		_chargesTaskPane.add (_codingChargesTableScrollPane);
		// The sorter is set after the button listeners are made, but those listeners read
		// getRowSorter only when clicked, so it is in place by then.
		_codingChargesTable.setRowSorter (new TableRowSorter<>(_codingChargesModel));
		_codingChargesTable.getSelectionModel().setSelectionMode (ListSelectionModel.SINGLE_SELECTION);

		// Notes use the same column layout: data columns, then an edit and a remove button column.
		_notesModel = new BeanTableModel<Note>();
		_notesModel.addColumn (new AbstractColumnHandler<Note>("Type", 15, WorkflowNoteType.class) {
			@Override
			public Object getColumnValue (Note rowBean, int rowIndex) {
				return rowBean.type;
			}
		});
		_notesModel.addColumn (new AbstractColumnHandler<Note>("Text", 40, String.class) {
			@Override
			public Object getColumnValue (Note rowBean, int rowIndex) {
				return rowBean.text;
			}
		});
		_notesModel.addColumn (new AbstractColumnHandler<Note>("Created", 15, DateX.class) {
			@Override
			public Object getColumnValue (Note rowBean, int rowIndex) {
				return rowBean.getCreationTimestamp();
			}
		});

		_notesTable = new JTable();
		_notesTable.setDefaultRenderer (DateX.class, new DateCellRenderer());

		// Any failure while adding the note button columns is logged, and the rest of the screen
		// is built anyway.
		try {

			int noteEditColumnIndex = _notesModel.getColumnCount();
			AbstractColumnHandler<Note> column1;
			_notesModel.addColumn (column1 = new AbstractColumnHandler<Note>("", 1, String.class) {
				@Override
				public Object getColumnValue (Note rowBean, int rowIndex) {
					return "";
				}
			});

			column1.setEditable (true);
			AbstractColumnHandler<Note> column2;
			_notesModel.addColumn (column2 = new AbstractColumnHandler<Note>("", 1, String.class) {
				@Override
				public Object getColumnValue (Note rowBean, int rowIndex) {
					return "";
				}
			});
			column2.setEditable (true);
			_notesTable.setModel (_notesModel);

			ButtonColumn editButtonColumn = new ButtonColumn (_notesTable, noteEditColumnIndex);
			editButtonColumn.setButtonColumnListener (new ButtonColumn.ButtonColumnListener() {
				@Override
				public void buttonPressed (int row) {
					int modelRow = _notesTable.getRowSorter().convertRowIndexToModel (row);
					Note note = _notesModel.getRow (modelRow);
					showEditWorkflowNoteDialog (note);
				}
			});
			editButtonColumn.setText ("edit");

			ButtonColumn removeButtonColumn = new ButtonColumn (_notesTable, noteEditColumnIndex + 1);
			removeButtonColumn.setButtonColumnListener (new ButtonColumn.ButtonColumnListener() {
				@Override
				public void buttonPressed (int row) {
					int modelRow = _notesTable.getRowSorter().convertRowIndexToModel (row);
					Note note = _notesModel.getRow (modelRow);
					if (JOptionPane.showConfirmDialog (_notesTable, "Are you sure you want to delete this note?") == JOptionPane.YES_OPTION) {
						_notesModel.getRows().remove (note);
						_notesModel.fireTableDataChanged();
						_notesChangeSet.delete (note);
					}
					_notesTable.getSelectionModel().setSelectionInterval (-1, -1);
				}
			});
			removeButtonColumn.setText ("remove");
		} catch (Exception e) {
			logger.warn (e);
		}

		_notesModel.setPreferredWidths (_notesTable.getColumnModel());

		_notesTaskPane = new JXTaskPane();

		_notesTableScrollPane = new JScrollPane (_notesTable);
		_notesTaskPane.add (_notesTableScrollPane);
		_notesTable.setRowSorter (new TableRowSorter<>(_notesModel));

		// Rows are filled by setPatientFileHistory; the table itself is shown only in the dialog
		// opened by the viewer's workflow history button.
		_historyModel = new BeanTableModel<PatientFileTransaction>();
		PatientFileTransaction transactionMeta = PatientFileTransaction.Meta;
		_historyModel.addColumn (transactionMeta.creationUser);
		_historyModel.addColumn (new AbstractColumnHandler<PatientFileTransaction>("Created", DateX.class) {
			@Override
			public Object getColumnValue (PatientFileTransaction rowBean, int rowIndex) {
				return rowBean.getCreationTimestamp();
			}
		});
		_historyModel.addColumn (transactionMeta.stage);
		_historyModel.addColumn (transactionMeta.reworker);
		_historyModel.addColumn (transactionMeta.coder);
		_historyModel.addColumn (transactionMeta.dataEntryUser);

		JTable historyTable = new JTable();
		historyTable.setModel (_historyModel);
		_historyModel.setPreferredWidths (historyTable.getColumnModel());

		_historyTableScrollPane = new JScrollPane (historyTable);
		historyTable.setRowSorter (new TableRowSorter<>(_historyModel));
		// Starts empty; setPatientFile loads the batch's patient files into it.
		_visitsModel = new EntityComboBoxModel<PatientFile>(new ArrayList<PatientFile>());

		_codingTitlePanel.getPatientFilesDropDown().setModel (_visitsModel);
		// A file with id 123 at a stage whose id is "30" is listed as "Patient File 123 - 30".
		_visitsModel.setConverter (new ConverterAdapter<PatientFile>() {

			@Override
			public String valueToString (PatientFile patientFile) {
				Stage stage = patientFile.stage.get();
				return "Patient File " + patientFile.id.get() + " - " + stage.id.get();
			}
		});

		// The next and previous buttons only move the dropdown selection, by plus or minus one;
		// loading the newly selected file is left to the dropdown's own listener.
		_codingTitlePanel.getNextPatientFileButton().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				logger.debug ("Next patient file button clicked");
				calcNextPrevButtonsState (1);
			}
		});

		_codingTitlePanel.getPrevPatientFileButton().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				logger.debug ("Previous patient file button clicked");
				calcNextPrevButtonsState (-1);
			}
		});

		_codingTitlePanel.getPatientFilesDropDown().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				// Returns early when nothing is loaded, nothing is selected, or the selection is
				// already the current file, which is the case when setPatientFile makes the
				// selection itself.
				if (_patientFile == null || _visitsModel.getSelectedEntity() == null || _patientFile.getId().equals (_visitsModel.getSelectedEntity().getId())) { return; }
				// Pending changes are settled first; if the user cancels or applying fails, the
				// dropdown is put back on the current file.
				if (calcNextPrevButtonsState (0)) {
					setPatientFile (_visitsModel.getSelectedEntity());
				} else {
					_visitsModel.setSelectedEntity (_patientFile);
				}
			}
		});

		_codingTitlePanel.getFinishButton().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				logger.debug ("Finish button clicked");
				// Not forced, so with nothing pending the window simply closes; with pending
				// changes, cancelling the stage dialog keeps it open.
				applyChanges (false, true, false);
			}
		});
		_codingTitlePanel.getUpdateStageButton().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				logger.debug ("Update Stage button clicked");
				// Forced, so the stage dialog appears even when nothing is pending, and the window
				// stays open.
				applyChanges (true, false, false);
			}
		});

		_codingTitlePanel.getReindexButton().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				logger.debug ("Reindex button clicked");
				// The scan detail popup is opened from DaoBackgroundExecutor rather than directly
				// in the click handler.
				DaoBackgroundExecutor.executeInGuiBackground (new Runnable() {
					@Override
					public void run () {
						PanelPopupHelper panelPopupHelper = DependencyInjector.getInstance (PanelPopupHelper.class);
						panelPopupHelper.showScanDetail (_patientFile.batch.get(), true);
					}
				});
			}
		});

		// Rows are added top to bottom: title, charge entry when allowed, note entry, charges,
		// notes, then the viewer, which gets the single growing row: six rows with entry, five
		// without.
		_root.removeAll();
		_root.add (_codingTitlePanel, "wrap, growx");

		if (allowEntry()) {
			JXTaskPane chargeEntryPane = new JXTaskPane();
			chargeEntryPane.setTitle ("Charge Entry");
			chargeEntryPane.setCollapsed (false);
			chargeEntryPane.add (_chargeEntryPanel);
			_root.add (chargeEntryPane, "wrap, growx");
			_root.setRowConstraints ("[][][][][][grow]");
		} else {
			_root.setRowConstraints ("[][][][][grow]");
		}

		JXTaskPane noteEntryPane = new JXTaskPane();
		noteEntryPane.setTitle ("Notes Entry");
		noteEntryPane.setCollapsed (false);
		noteEntryPane.add (_workflowNotePanel);
		_root.add (noteEntryPane, "wrap, growx");

		_root.add (_chargesTaskPane, "wrap, growx");
		_root.add (_notesTaskPane, "wrap, growx");

		_imageViewer.getWorkflowHistoryButton().setVisible (true);
		// Each click makes a new modal dialog around the same shared history scroll pane, and the
		// click handler waits until Close disposes it.
		_imageViewer.getWorkflowHistoryButton().addActionListener (new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				final JDialog dialog = new JDialog (SwingUtilities.getWindowAncestor (_root));

				dialog.setLayout (new BorderLayout());
				dialog.add (_historyTableScrollPane, BorderLayout.CENTER);

				JButton close = new JButton ("Close");
				dialog.add (close, BorderLayout.SOUTH);

				close.addActionListener (new ActionListener() {
					@Override
					public void actionPerformed (ActionEvent e) {
						dialog.dispose();
					}
				});

				dialog.setBackground (Color.white);

				dialog.setModal (true);
				dialog.setSize (800, 300);
				dialog.setVisible (true);
			}
		});

		// The viewer's new-file button always uses splitAndClose, whatever page index it reports.
		_imageViewer.setCreateNewPatientFileButtonActionHandler (new ImageViewer.NewPatientFileActionHandler() {

			@Override
			public void processNewPatientFile (int userSelectedPageIndex) {
				logger.debug ("ImageViewer new patient file button clicked. Submitting patient file split using splitAndClose.");
				submitPatientFileSplit (PatientFileSplitType.splitAndClose);
			}
		});

		_imageViewer.setAdvancedPrintingActionHandler( () -> {
			PanelPopupHelper panelPopupHelper = DependencyInjector.getInstance (PanelPopupHelper.class);
			panelPopupHelper.showScanDetail(_patientFile.batch.get(), false);
		});

		_root.add (_imageViewer, "grow");

		_root.invalidate();
		_root.validate();
		_root.repaint();

		_imageViewer.setPopupFactory (new ImageProxyPopupFactory() {
			@Override
			public JPopupMenu createPopup (final ImageProxy imageProxy) {
				JPopupMenu menu = new JPopupMenu();
				JMenuItem enterPatientItem = new JMenuItem ("Enter Patient #");
				menu.add (enterPatientItem);

				enterPatientItem.addActionListener (new ActionListener() {
					@Override
					public void actionPerformed (ActionEvent e) {
						// The patient number and name change in memory and count as pending; they
						// are written by dao.update(patientFile) in applyChanges.
						PatientDTO dto = PatientSelector.popupSelector (_patientFile.batch.get().location.get(), _imageViewer);
						if (dto != null) {
							logger.debug ("Updating patient number and name");
							_updatesPending = true;
							_patientFile.patientNumber.set (dto.number);
							_patientFile.patientFirstName.set (dto.first);
							_patientFile.patientMiddleName.set (dto.middle);
							_patientFile.patientLastName.set (dto.last);
						}

					}
				});

				JMenuItem print;
				menu.add (print = new JMenuItem ("Print"));

				print.addActionListener (new ActionListener() {
					@Override
					public void actionPerformed (ActionEvent e) {
						// Prints the image behind the right-clicked proxy, which is cast to
						// ScannedImage.
						PrintingService.print ((ScannedImage) imageProxy.getReferent());
					}
				});

				return menu;
			}
		});

		historyTable.setName ("historyTable");
		_codingChargesTable.setName ("codingChargesTable");
		_notesTable.setName ("notesTable");

	}

	/**
	 * Sets titles such as "3 Charges" and "0 Notes" from the table row counts, then resizes the
	 * tables to match.
	 */
	void updateTaskpaneTitles () {
		_chargesTaskPane.setTitle (_codingChargesModel.getRowCount() + " Charges");
		_notesTaskPane.setTitle (_notesModel.getRowCount() + " Notes");
		resetTableHeights();
	}

	/**
	 * Opens a modeless dialog with its own ChargeEntryPanel styled from this window's stylesheet;
	 * applying marks the charge as updated and closes the dialog, while the main entry panel is
	 * left untouched.
	 */
	void showEditCodingChargeDialog (CodingCharge charge) {
		final JDialog dialog = new JDialog (SwingUtilities.getWindowAncestor (_root));
		final ChargeEntryPanel chargeEntryPanel = new ChargeEntryPanel (_cptCodes, _scanBatchDTO);

		CssHelper.getStylesheet (_scrollContainer).applyTo (chargeEntryPanel);

		chargeEntryPanel.setPatientFile (_patientFile);
		chargeEntryPanel.setCodingCharge (charge, true);
		chargeEntryPanel.setChargeEntryPanelListener (new ChargeEntryPanel.Listener() {
			@Override
			public void applyCodingCharge (CodingCharge newCharge, boolean update) {
				_chargesChangeSet.update (newCharge);
				_codingChargesModel.fireTableDataChanged();
				dialog.dispose();
			}
		});

		dialog.setLocation (_chargesTaskPane.getLocationOnScreen());
		dialog.add (chargeEntryPanel);
		dialog.pack();
		dialog.setVisible (true);
	}

	/**
	 * Saving writes text and type back onto the same Note object and marks it updated; saveNotes
	 * later copies them into the wrapped WorkflowNote.
	 */
	void showEditWorkflowNoteDialog (final Note note) {
		final JDialog dialog = new JDialog (SwingUtilities.getWindowAncestor (_root));
		dialog.setBackground (Color.white);
		dialog.getContentPane().setBackground (Color.white);
		final WorkflowNotePanel workflowNotePanel = new WorkflowNotePanel (null);
		workflowNotePanel.setListener (new WorkflowNotePanel.Listener() {

			@Override
			public void enterPressed () {
				note.text = workflowNotePanel.getNoteTF().getText();
				note.type = workflowNotePanel.getNoteTypeModel().getSelectedEntity();
				_notesChangeSet.update (note);
				_notesModel.fireTableDataChanged();
				dialog.dispose();
			}

			@Override
			public void cancelPressed () {
				dialog.dispose();
			}
		});

		workflowNotePanel.getEnterNoteButton().setText ("Update");
		workflowNotePanel.getCancelButton().setVisible (true);
		// Trailing spaces are trimmed from the stored text before it is shown for editing.
		workflowNotePanel.getNoteTF().setText (StringX.trimRight (note.text));
		workflowNotePanel.getNoteTypeModel().setSelectedEntity (note.type);

		dialog.setLocation (_notesTaskPane.getLocationOnScreen());

		dialog.add (workflowNotePanel);
		dialog.pack();
		dialog.setVisible (true);
	}

	/**
	 * Returns the chooser panel holding the stage and user to apply, or null when the user cancels
	 * or a check below rejects the choice. With usePanelIfNoPrompting, the dialog may be skipped
	 * entirely when the rule allows it.
	 */
	UserStageChooserPanel showUserStageChooserDialog (boolean usePanelIfNoPrompting) {
		// The suggested stage comes from the lowest workflow note type among the new notes;
		// otherwise it is the stage of the next required rule.

		Stage suggestedStage = null;

		// find the lowest workflow note type among the newly inserted notes.
		if (_notesChangeSet.getInserts().size() > 0) {

			WorkflowNoteType earliestWorkflowNoteType = null;

			// Type ids are compared as strings; with new notes of types "50" and "35", the
			// earliest is "35".
			for (Note note : _notesChangeSet.getInserts()) {
				if (earliestWorkflowNoteType == null || note.type.id.get().compareTo (earliestWorkflowNoteType.id.get()) < 0) {
					earliestWorkflowNoteType = note.type;
				}
			}

			if (earliestWorkflowNoteType != null) {
				Set<Stage> allowedToStages = SetX.create (_patientFile.currentRule().allowedToStages.get());
				allowedToStages.add (_patientFile.currentRule().stage.get());

				// The last allowed stage, in getSortedStages order, whose id is not above the
				// earliest type wins: with allowed stages 30, 40 and 60 and earliest type 35,
				// stage 30 is suggested.
				for (Stage s : Stage.getSortedStages()) {
					// find the last allowed Stage in the sorted list that is not greater than earliestWorkflowNoteType.
					if (allowedToStages.contains (s)) {
						if (s.id.get().compareTo (earliestWorkflowNoteType.id.get()) <= 0) {
							suggestedStage = s;
						}
					}
				}
			}
		}

		// With no new notes, or no allowed stage low enough, the stage of the current rule's next
		// required rule is suggested, if there is one.
		if (suggestedStage == null && _patientFile.currentRule().nextRequiredRule() != null) {
			suggestedStage = _patientFile.currentRule().nextRequiredRule().stage.get();
		}

		User defaultUser = _patientFile.getRuleManager().getDefaultUser (suggestedStage);
		final Rule rule = _patientFile.getRuleManager().getRule (suggestedStage);

		final UserStageChooserPanel panel = new UserStageChooserPanel (_patientFile, suggestedStage);

		final JDialog dialog = new JDialog (SwingUtilities.getWindowAncestor (_root));
		dialog.add (panel);

		dialog.setBackground (Color.white);
		dialog.setModal (true);

		// Moving to ReworkOut with no default user assigns the file to the signed-in user.
		if (suggestedStage != null && suggestedStage.equals (Stage.ReworkOut.get()) && defaultUser == null) {
			final UserContext userContext = UserContext.Impl.get();
			defaultUser = userContext.getUser();
			panel.setUser (defaultUser);
		}

		// The dialog is modal, so setVisible below blocks until one of the listener methods hides
		// it; panelRef then carries the result out of the listener.
		final AtomicReference<UserStageChooserPanel> panelRef = new AtomicReference<UserStageChooserPanel>();
		final AtomicBoolean okPressed = new AtomicBoolean (false);

		panel.setListener (new UserStageChooserPanel.Listener() {
			@Override
			public void okayPressed (Stage stage, User user) {
				okPressed.set (true);
				dialog.setVisible (false);
				panelRef.set (panel);
			}

			@Override
			public void cancelPressed () {
				dialog.setVisible (false);
			}
		});

		// Skips the dialog only when asked to, when the suggested stage has a rule that needs no
		// prompt, and when no user is required or a default user exists.
		boolean userPromptNotRequired = usePanelIfNoPrompting && rule != null && !rule.promptRequired.get() && (!rule.userRequired.get() || defaultUser != null) && suggestedStage != null;

		if (userPromptNotRequired) {
			panelRef.set (panel);

			// When the suggested stage is the file's current stage, the signed-in user is set on
			// the panel.
			if (suggestedStage.equals (_patientFile.stage.get())) {
				final UserContext userContext = UserContext.Impl.get();
				panel.setUser (userContext.getUser());
			}
		} else {
			dialog.setSize (390, 200);
			dialog.setVisible (true);
		}

		// okPressed is set only by the dialog's OK button, so the two checks below are not run on
		// the path that skips the dialog.
		if (okPressed.get()) {

			// For a rule set that requires coding, choosing DataEntryQueue with no saved or new
			// charges needs an explicit yes, or the choice is dropped.
			if (Stage.DataEntryQueue.get().equals (panel.getStage()) && _patientFile.batch.get().ruleManager.get().getRuleSet().isCodingRequired()
				&& _patientFile.getCharges().isEmpty() && !_chargesChangeSet.hasNewRecords()) {
				if (JOptionPane.showConfirmDialog (_codingChargesTable,
					"You have chosen Data Entry for a Patient File that requires coding\n" + "yet has no charges entered on it. Is this correct?") != JOptionPane.YES_OPTION) {
					panelRef.set (null);
				}
			}

			// DataEntryComplete is refused unless the signed-in user can do data entry.
			if (panelRef.get() != null && Stage.DataEntryComplete.get().equals (panel.getStage())) {
				if (!UserContext.Impl.get().getUser().canDoDataEntry()) {
					JOptionPane.showMessageDialog (_codingChargesTable,
						"You have chosen Data Entry Complete for a Patient File and " + "only a user capable of doing data entry is authorized to do that.");
					panelRef.set (null);
				}
			}
		}
		return panelRef.get();
	}

	/**
	 * True when any charge or note edit is tracked, or when the patient number or name was changed
	 * in memory.
	 */
	boolean hasPendingChanges () {
		return _chargesChangeSet.size() != 0 || _notesChangeSet.size() != 0 || _updatesPending;
	}

	/**
	 * force applies even with nothing pending; closePatientFileAfterSaving closes the window
	 * afterwards, even when nothing was pending; forceNextPageOnUpdateStageDialog enforces the
	 * one-update-per-session rule and allows the stage dialog to be skipped. Returns false only
	 * when the update is refused, cancelled or missing a stage or file.
	 */
	private boolean applyChanges (boolean force, boolean closePatientFileAfterSaving, boolean forceNextPageOnUpdateStageDialog) {

		if (force || hasPendingChanges()) {

			if (forceNextPageOnUpdateStageDialog && _updatedPatientFiles.contains (_patientFile)) {
				JOptionPane.showMessageDialog (_codingChargesTable, "This patient file (" + _patientFile + ") has already been updated in this session.  Only one update per session is allowed.");
				return false;
			}

			// The same flag decides whether the chooser may skip its dialog.
			final UserStageChooserPanel userStageChooserPanel = showUserStageChooserDialog (forceNextPageOnUpdateStageDialog);
			if (userStageChooserPanel == null) { return false; }
			final Stage finalStage = userStageChooserPanel.getStage();
			final User finalUser = userStageChooserPanel.getUser();
			// The current sets and file are held in finals because clearChangeTracking swaps in
			// new sets before the background job has necessarily run.
			final ChangeSet<CodingCharge> finalChargesChangeSet = _chargesChangeSet;
			final ChangeSet<Note> finalNotesChangeSet = _notesChangeSet;
			final PatientFile finaledPatientFile = _patientFile;
			logger.debug ("before submit async applyChanges in background finaledPatientFile = {}  finalStage = {}  finalUser = {}", finaledPatientFile, finalStage, finalUser);

			if (finalStage == null) {
				final String message = "An error occurred (no stage) updating the stage please report this issue to support.";
				JOptionPane.showMessageDialog (_root, message);
				return false;
			}
			if (finaledPatientFile == null) {
				final String message = "An error occurred (no patient file) updating the stage please report this issue to support.";
				JOptionPane.showMessageDialog (_root, message);
				return false;
			}

			// The batch in memory is brought in line first, so the dropdown and title refreshed
			// below already reflect these changes.
			for (CodingCharge charge : _chargesChangeSet.getInserts()) {
				charge.setPatientFile (finaledPatientFile);
				_scanBatch.addCharge (charge);
			}

			for (CodingCharge charge : _chargesChangeSet.getDeletes()) {
				_scanBatch.removeCharge (charge);
			}

			for (Note note : _notesChangeSet.getDeletes()) {
				if (note.workflowNote != null) {
					_scanBatch.removeNote (note.workflowNote);
				}
			}

			DaoBackgroundExecutor.executeInGuiBackground (new Runnable() {

				boolean _errors = false;

				@Override
				public void run () {
					logger.debug ("async applyChanges in background finaledPatientFile = {}  finalStage = {}  finalUser = {}", finaledPatientFile, finalStage, finalUser);
					try {

						ScanningDao dao = ScanningDao.Impl.get();
						// Each record has its own try block, so one failing insert, update or
						// delete does not stop the rest; any failure only sets _errors.
						for (CodingCharge charge : finalChargesChangeSet.getInserts()) {
							try {
								charge.setPatientFile (finaledPatientFile);
								dao.insert (charge);
							} catch (Exception e) {
								_errors = true;
								logger.error ("error inserting {}", charge, e);
							}
						}

						for (CodingCharge charge : finalChargesChangeSet.getUpdates()) {
							try {
								charge.setPatientFile (finaledPatientFile);
								dao.update (charge);
							} catch (Exception e) {
								_errors = true;
								logger.error ("error updating {}", charge, e);
							}
						}

						for (CodingCharge charge : finalChargesChangeSet.getDeletes()) {
							try {
								dao.delete (charge);
							} catch (Exception e) {
								_errors = true;
								logger.error ("error deleting {}", charge, e);
							}
						}

						// Note failures are logged inside saveNotes and do not set _errors.
						saveNotes (finalNotesChangeSet, finaledPatientFile);

						try {
							// The stage change comes after the charges and notes; dao.update then
							// writes the file's own fields, such as a changed patient number.
							dao.updateStage (finaledPatientFile, finalStage, finalUser);
						} catch (Exception e) {
							_errors = true;
							logger.error ("error updateStage on {}", finaledPatientFile, e);
						}

						try {
							dao.update (finaledPatientFile);
						} catch (Exception e) {
							_errors = true;
							logger.error ("error update on {}", finaledPatientFile, e);
						}

					} catch (Exception e) {
						_errors = true;
						logger.error (e);
					}

					// A single message is shown once the whole job has finished, naming the
					// patient file id.
					if (_errors) {
						final String errorMessage = "Error updating patient file " + finaledPatientFile.id.get() + " please notify support.";
						JOptionPane.showMessageDialog (_imageViewer, errorMessage);
					}
				}
			});

			// The file is marked as updated before the background write has run.
			_updatedPatientFiles.add (_patientFile);
			// Add the patient file to the successfully updated list.

			_patientFile.updateStage (finalStage, finalUser);
			// The title reads the stage that updateStage just set in memory, so it shows the new
			// stage without waiting for the background job.
			updateTitleLabel();

			// Items are reloaded so the dropdown labels, which include each file's stage id, show
			// the new stage.
			_visitsModel.setItems (_patientFile.batch.get().patientFiles.get());
			_visitsModel.setSelectedEntity (_patientFile);
			_codingTitlePanel.getPatientFilesDropDown().repaint();

			// No refresh is requested, since the in-memory values are the ones just submitted.
			clearChangeTracking (false);
		}
		if (closePatientFileAfterSaving) {
			disposeCodingPanelWindow();
		}
		return true;
	}

	/**
	 * Disposes the whole window that contains this panel; _patientFile must be set, since its id
	 * is logged first.
	 */
	void disposeCodingPanelWindow () {
		logger.debug ("disposing the coding panel window for patientFileId = {}", _patientFile.getId());
		SwingUtilities.getWindowAncestor (_root).dispose();
	}

	public void setPatientFile (PatientFile patientFile) {
		setPatientFile (patientFile, false);
	}

	/**
	 * Relies on the batch type being initialized.
	 *
	 * @return true if the batch type is splittable or could not be determined
	 */
	public boolean isBatchTypeSplittable () {
		// When any link from file to batch type is null, the resulting NullPointerException is
		// logged and the type counts as splittable.
		try {
			String splitting = _patientFile.getBatch().getBatchType().getSplitting();
			return "Y".equals (splitting) || "A".equals (splitting);
		} catch (NullPointerException e) {
			logger.error (e);
			return true;
		}
	}

	/**
	 * Relies on the batch type being initialized.
	 *
	 * @return false if BatchType is null or not always splittable
	 */
	public boolean isBatchTypeAlwaysSplittable () {
		// Here a null link counts as not always splittable.
		try {
			return "A".equals (_patientFile.getBatch().getBatchType().getSplitting());
		} catch (NullPointerException e) {
			logger.error (e);
			return false;
		}
	}

	/**
	 * A null file is ignored, and the same file is reloaded only when forceTable is true;
	 * otherwise every table, the viewer, the dropdown and the change tracking are reset for the
	 * new file.
	 */
	public void setPatientFile (PatientFile patientFile, boolean forceTable) {
		if (patientFile == null)
			return;

		if (_patientFile != null && _patientFile.equals (patientFile) && !forceTable) return;

		logger.debug ("Switching to patient file {} for scan batch {}", patientFile.getId(), patientFile.getBatch().getId());

		// Only a change of batch clears the session's updated-file set and reloads the batch image
		// list.
		if (!ObjectX.equals (_scanBatch, patientFile.batch.get())) {
			_scanBatch = patientFile.batch.get();
			_updatedPatientFiles.clear();
			_batchVisibleImages = _scanBatch.getVisibleImages();

			// Small batches are prefetched whole, every file, here; for larger batches
			// scheduleImageDownloading fetches a window around the current image instead, and it
			// returns early for small ones, so exactly one of the two applies.
			if (_batchVisibleImages.size() <= _deployEdgeProperties.getImagePrefetchThreshold()) {
				logger.debug ("prefetch images for scan batch {}", _scanBatch.id.get());
				patientFile.scheduleImageDownloading();
				for (final PatientFile sib : patientFile.batch.get().patientFiles) {
					if (!sib.getId().equals (patientFile.getId())) {
						sib.scheduleImageDownloading();
					}
				}
			}
		}
		// A copy of the same batch loaded again (after a split) holds the files applyChanges writes to.
		_scanBatch = patientFile.batch.get();

		_patientFile = patientFile;
		_chargeSequenceCounter = _patientFile.getMaxChargeSequence();
		_noteSequenceCounter = _patientFile.getMaxNoteSequence();

		// Saved notes are wrapped in Note objects so that edits can be tracked apart from the
		// stored WorkflowNote.
		final List<Note> notes = ListX.create();
		for (WorkflowNote note : _patientFile.getNotes()) {
			notes.add (new Note (note));
		}

		final List<CodingCharge> charges = _patientFile.getCharges();

		// Empty sections start collapsed and non-empty ones open.
		_notesTaskPane.setCollapsed (notes.isEmpty());
		_chargesTaskPane.setCollapsed (charges.isEmpty());

		updateTitleLabel();
		List<ImageProxy> imageProxies = _patientFile.getVisibleImageProxies();
		_imageViewer.setImageCollection (imageProxies);

		if (imageProxies.size() > 0) {

			_imageViewer.resetImage (imageProxies.get (0));
		}

		// The new-file button shows only for a splittable batch type that is either always
		// splittable or whose file is at CodingQueue or DataEntryQueue.
		_imageViewer.showCreateNewPatientFileButton (isBatchTypeSplittable()
			&& (isBatchTypeAlwaysSplittable() || Stage.CodingQueue.get().equals (_patientFile.getStage()) || Stage.DataEntryQueue.get().equals (_patientFile.getStage())));

		_chargeEntryPanel.resetForm();

		_codingChargesModel.setRows (charges);
		_notesModel.setRows (notes);
		_notesTaskPane.setTitle (notes.size() + " Notes");
		_visitsModel.setItems (patientFile.batch.get().patientFiles.get());
		_visitsModel.setSelectedEntity (patientFile);

		setPatientFileHistory (patientFile);

		_chargeEntryPanel.setPatientFile (_patientFile);

		// With an increment of 0 this only enables or disables prev and next for the new position;
		// tracking is then cleared, so the new file starts with nothing pending.
		calcNextPrevButtonsState (0);
		clearChangeTracking (false);

		updateTaskpaneTitles();
		resetTableHeights();
	}

	/**
	 * Example: batch 7, file 12, stage "30", patient number P1 named Ann B Lee gives "Batch 7
	 * Patient File 12 Stage 30  Patient P1 Ann B Lee"; a blank patient number leaves the name part
	 * empty.
	 */
	private void updateTitleLabel () {
		String patInfo;

		if (StringX.isNotBlank (_patientFile.patientNumber.get())) {
			patInfo = "Patient " + _patientFile.patientNumber.get() + " " + _patientFile.patientFirstName.get() + " " + _patientFile.patientMiddleName.get() + " "
				+ _patientFile.patientLastName.get();
		} else {
			patInfo = "";
		}

		String stageId = "";
		if (_patientFile.stage.get() != null) {
			stageId = _patientFile.stage.get().id.get();
		}

		_codingTitlePanel.getTitleLabel().setText ("Batch " + _patientFile.batch.get().id.get() + " Patient File " + _patientFile.id.get() + " Stage " + stageId + "  " + patInfo);
	}

	/**
	 * refresh is true only when changes are discarded; it asks the patient file to refresh through
	 * DaoBackgroundExecutor, while local tracking is reset at once either way.
	 */
	void clearChangeTracking (boolean refresh) {

		if (refresh) {
			final PatientFile finalVisit = _patientFile;
			DaoBackgroundExecutor.executeInGuiBackground (new Runnable() {
				@Override
				public void run () {
					finalVisit.refresh();
				}
			});
		}

		_updatesPending = false;
		// Clears the note type picked in the entry panel.
		_workflowNotePanel.getNoteTypeModel().setSelectedEntity (null);

		_chargesChangeSet = ChangeSet.create();
		_notesChangeSet = ChangeSet.create();
		// Each new set gets listeners so that any later insert, update or delete refreshes the
		// task pane titles.
		_notesChangeSet.setChangeListener (new ChangeSet.ChangeListener<Note>() {
			@Override
			public void delete (Note bean) {
				updateTaskpaneTitles();
			}

			@Override
			public void insert (Note bean) {
				updateTaskpaneTitles();
			}

			@Override
			public void update (Note bean) {
				updateTaskpaneTitles();
			}
		});
		_chargesChangeSet.setChangeListener (new ChangeSet.ChangeListener<CodingCharge>() {
			@Override
			public void delete (CodingCharge bean) {
				updateTaskpaneTitles();
			}

			@Override
			public void insert (CodingCharge bean) {
				updateTaskpaneTitles();
			}

			@Override
			public void update (CodingCharge bean) {
				updateTaskpaneTitles();
			}
		});
	}

	boolean calcNextPrevButtonsState (final int increment) {
		return calcNextPrevButtonsState (increment, false);
	}

	/**
	 * Settles pending changes first, with forceSave applying them without asking; then moves the
	 * selection by increment and sets the button states. Returns false, leaving the selection
	 * alone, on cancel or a failed apply.
	 */
	boolean calcNextPrevButtonsState (final int increment, boolean forceSave) {
		if (hasPendingChanges() || forceSave) {
			int result;

			if (forceSave) {
				result = JOptionPane.YES_OPTION;
			} else {
				logger.debug ("Displaying confirmation dialog for saving pending changes");
				result = JOptionPane.showOptionDialog (_root, "There are changes pending on the patient file. Would you like to apply them before proceeding? If you say no all changes will be lost.", "Apply Changes?",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			}

			// Yes applies them, forced and with the one-update rule only when forceSave is set; No
			// discards them and refreshes the file; Cancel or closing the dialog stays put.
			if (result == JOptionPane.YES_OPTION) {
				logger.debug ("User selected 'Yes'. Saving pending changes.");
				if (!applyChanges (forceSave, false, forceSave)) { return false; }
			} else if (result == JOptionPane.NO_OPTION) {
				logger.debug ("User selected 'No'. Discarding pending changes.");
				clearChangeTracking (true);
			} else {
				logger.debug ("User selected 'Cancel'. Remaining at current patient file.");
				return false;
			}
		}

		// The selected file's position defaults to 0 when it is not found in the list.
		int currentIndex = 0;
		for (int i = 0; i < _visitsModel.getSize(); i++) {
			if (_visitsModel.getEntityAt (i).equals (_visitsModel.getSelectedEntity())) {
				currentIndex = i;
				break;
			}
		}

		currentIndex += increment;

		// The index is clamped to the list: with 4 files, index 3 and increment 1, it stays 3 and
		// Next is disabled; index 1 with increment -1 gives 0 and Previous is disabled.
		if (currentIndex <= 0) {
			currentIndex = 0;
			_codingTitlePanel.getPrevPatientFileButton().setEnabled (false);
		} else {
			_codingTitlePanel.getPrevPatientFileButton().setEnabled (true);
		}

		if (currentIndex >= _visitsModel.getSize() - 1) {
			currentIndex = _visitsModel.getSize() - 1;
			_codingTitlePanel.getNextPatientFileButton().setEnabled (false);
		} else {
			_codingTitlePanel.getNextPatientFileButton().setEnabled (true);
		}

		_visitsModel.setSelectedEntity (_visitsModel.getEntityAt (currentIndex));
		return true;
	}

	/**
	 * Each table is sized for its rows plus 2, capped at 5 rows, at 15 pixels per row: 3 charges
	 * give 5 × 15 = 75 pixels and 10 notes give 7 × 15 = 105.
	 */
	void resetTableHeights () {

		int rows = 2 + Math.min (_codingChargesModel.getRowCount(), 5);
		_codingChargesTableScrollPane.setPreferredSize (new Dimension (400, rows * 15));

		rows = 2 + Math.min (_notesModel.getRowCount(), 5);
		_notesTableScrollPane.setPreferredSize (new Dimension (400, rows * 15));

		rows = 2 + Math.min (_historyModel.getRowCount(), 5);
		_historyTableScrollPane.setPreferredSize (new Dimension (400, rows * 15));
	}

	/**
	 * Uses the viewer's index into the file's visible images and returns null when the file has
	 * none.
	 */
	public ScannedImage getCurrentImage () {
		ScannedImage currImage = null;
		List<ScannedImage> images = _patientFile.getVisibleImages();
		if (images.size() > 0) {
			currImage = images.get (_imageViewer.getCurrentImageIndex());
		}
		return currImage;
	}

	/**
	 * Forces saving and moves to the next file. At the first stage after scanning, it first asks
	 * for confirmation, and only an explicit No stops it.
	 */
	public void updateAndGotoNextPatientFile () {

		if (isFirstStageAfterScanning()) {
			int selected = JOptionPane.showConfirmDialog (_root, "Are you sure you want to update this patient file (as opposed to update and splitting it)?",
				"Are you sure?", JOptionPane.YES_NO_OPTION);

			if (selected == JOptionPane.NO_OPTION) { return; }
		}

		PatientFile originalPatientFile = _patientFile;
		boolean businessIsComplete = calcNextPrevButtonsState (1, true);
		// If _patientFile is still the same object afterwards, no other file was loaded, as on the
		// last file where the index is clamped, so the window is closed.
		if (businessIsComplete && originalPatientFile == _patientFile) {
			disposeCodingPanelWindow();
		}
	}

	public void setCptCodes (CompanyCPTCodes cptCodes) {
		_cptCodes = cptCodes;
	}

	public ImageViewer getImageViewer () {
		return _imageViewer;
	}

	/**
	 * True in the preview; otherwise the signed-in user's authenticator decides, for both the
	 * entry pane and the charge edit and remove buttons.
	 */
	boolean allowEntry () {
		return _testing || UserContext.Impl.get().getAuthenticator().canEnterCharges();
	}

	/**
	 * Runs the patient file split in the background.
	 *
	 * @param splitType chooseNextStageThenSplit - prompt for the next stage, then split. gotoNextStageThenSplit - move to the suggested next stage, then split.
	 *            splitAndClose - split and close the window.
	 */
	private void submitPatientFileSplit (final PatientFileSplitType splitType) {
		// Posted to the event queue, so the key dispatcher returns before any dialogs of the split
		// appear.
		SwingUtilities.invokeLater (new Runnable() {
			@Override
			public void run () {
				processPatientFileSplit (splitType);
			}
		});
	}

	/**
	 * Runs on the event thread, and the split itself on a thread of its own. splitAt and
	 * patientFileStage are taken before applyChanges moves the stage, so the split and
	 * closeWindowOnSplit use the page and the stage the file had when the key was pressed.
	 */
	private void processPatientFileSplit (final PatientFileSplitType splitType) {

		// A batch type that is not splittable ends the split silently, without a message.
		if (!isBatchTypeSplittable()) return;

		logger.debug ("processPatientFileSplit(" + splitType + ")");
		final ScannedImage splitAt = (ScannedImage) _imageViewer.getCurrentImage().getReferent();
		final Stage patientFileStage = _patientFile.getStage();

		if (!validatePatientFileSplit (splitType)) { return; }

		// Only the two stage-changing types run applyChanges first, forced; gotoNextStageThenSplit
		// also enforces one update per session and may skip the stage dialog. A false result
		// cancels the split.
		boolean updateWindow = true;
		if (splitType == PatientFileSplitType.chooseNextStageThenSplit)
			updateWindow = applyChanges (true, false, false);
		else if (splitType == PatientFileSplitType.gotoNextStageThenSplit) updateWindow = applyChanges (true, false, true);
		if (!updateWindow) return;

		try {
			// The hourglass stays up until the split thread's finally block clears it; the outer
			// catch clears it only if starting the threads fails.
			setBusyCursor();
			// Reads _notesChangeSet and _patientFile when the thread runs. After applyChanges the
			// set is already a fresh one, so only splitAndClose still has pending notes to save
			// here. This thread and the split thread do not wait on each other.
			new Thread() {
				{
					setName ("NoteSavingThread");
				}

				@Override
				public void run () {
					saveNotes (_notesChangeSet, _patientFile);
				}
			}.start();

			new Thread() {
				{
					setName ("NewPatientFileCreator");
				}

				@Override
				public void run () {
					// splitComplete tells a failed split apart from a failure in the reload or
					// close that follows it, and the error message depends on which one happened.
					boolean splitComplete = false;
					try {
						_dao.splitPatientFile (_patientFile, splitAt.getPageNumber(), patientFileStage);
						splitComplete = true;

						// The window stays open for the stage-changing types unless
						// closeWindowOnSplit holds for the stage captured before the key was
						// handled.
						if (splitType != PatientFileSplitType.splitAndClose && !closeWindowOnSplit (patientFileStage)) {
							// open the last patient file of the reloaded batch, on the event thread.
							final ScanBatch sb = _dao.loadScanBatch (0L, _patientFile.getId());
							// The batch is loaded on the worker thread, and invokeAndWait then
							// switches the screen to that batch's last patient file on the event
							// thread.
							SwingUtilities.invokeAndWait (new Runnable() {
								@Override
								public void run () {
									setPatientFile (sb.getPatientFiles().get (sb.getPatientFiles().size() - 1));
								}
							});
						} else {
							SwingUtilities.invokeAndWait (new Runnable() {
								@Override
								public void run () {
									logger.debug ("split complete closing coding panel window");
									// The window is hidden rather than disposed.
									GuiHelper.getWindowAncestor (_root).setVisible (false);
								}
							});

						}

					} catch (Exception e) {
						if (!splitComplete) {
							logger.error ("error splitting patient file", e);
							JOptionPane.showMessageDialog (_root, "Failed to start a new patient file", "Error", JOptionPane.ERROR_MESSAGE);

						} else {
							logger.error ("error closing coding panel window", e);
							JOptionPane.showMessageDialog (_root, "New patient file created, but there was an error closing the window. Close the window and try reopening this batch.", "Error",
								JOptionPane.ERROR_MESSAGE);
						}
					} finally {
						setDefaultCursor();
					}
				}
			}.start();
		} catch (Exception e) {
			setDefaultCursor();
		}

	}

	/**
	 * @return true if the window should close after a split: batch types 1, 2, 3 and E at stage 60.
	 */
	boolean closeWindowOnSplit (final Stage stage) {
		// True only for stage id "60" and batch type ids "1", "2", "3" or "E": type "2" at stage
		// "60" closes, while type "4" at stage "60" or type "2" at stage "30" does not.
		String bt = _patientFile.getBatch().getBatchType().getId();
		String s = stage.getId();
		boolean validBT = bt.equals ("1") || bt.equals ("2") || bt.equals ("3") || bt.equals ("E");
		boolean validStage = s.equals ("60");
		logger.debug ("closeWindowOnSplit()  bt = {}  stage = {}  closableBatch = {}  stage = {}", bt, s, validBT, validStage);

		return validStage && validBT;
	}

	/**
	 * Returns the stage of the first required rule after ScanningInProgress in the batch's rule
	 * manager.
	 */
	Stage getFirstStageAfterScanning () {
		final RuleManager ruleManager = _patientFile.getBatch().getRuleManager();
		return ruleManager.getNextRequiredRule (Stage.ScanningInProgress.get()).getStage();
	}

	boolean isFirstStageAfterScanning () {
		final Stage firstStage = getFirstStageAfterScanning();
		final Stage currentStage = _patientFile.getStage();
		return firstStage.equals (currentStage);
	}

	private boolean validatePatientFileSplit (final PatientFileSplitType splitType) {

		// The viewer's zero-based image index: 0 is the first page, and -1 is handled below as a
		// failure.
		final int pageNumber = _imageViewer.getCurrentImageIndex();
		final Stage patientFileStage = _patientFile.getStage();

		// Don't allow a patient file split to start on the first page.
		if (pageNumber == 0) {
			final String message = "Starting a new patient file from the first page is not allowed";
			JOptionPane.showMessageDialog (_root, message, "New Patient File Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Only allow split and close at stage 30 or 60
		if (splitType == PatientFileSplitType.splitAndClose && !isBatchTypeAlwaysSplittable()
			&& (!patientFileStage.equals (Stage.CodingQueue.get()) && !patientFileStage.equals (Stage.DataEntryQueue.get()) || !isBatchTypeSplittable())) {

			// Reached for splitAndClose on a batch type that is not always splittable when the
			// file is neither at CodingQueue nor at DataEntryQueue, or when the type is not
			// splittable.
			final String message = "Patient File splitting ignored if stage is not 30 or 60 and the batch is splittable, unless batch type is set to Always";
			JOptionPane.showMessageDialog (_root, message, "New Patient File Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (pageNumber == -1) {
			logger.error ("Attempting to process a patient file split, but the call to ImageViewer.getCurrentImageIndex() return -1", new RuntimeException());
			final String message = "Starting a new patient file unexpectedly failed. Try reopening the batch and attempting this operation again.";
			JOptionPane.showMessageDialog (_root, message, "New Patient File Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The batch type's own flag is checked last, after the page and stage rules.
		if (!_patientFile.getBatch().getBatchType().allowPatientFileSplitting()) {
			final String message = "Patient File splitting is not permitted on this batch type";
			JOptionPane.showMessageDialog (_root, message, "New Patient File Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String message;
		if (splitType == PatientFileSplitType.splitAndClose) {
			message = "This will split the patient file and the window will close after the split is\ncomplete.  The new patient file will appear in VM.";
		} else {
			message = "This will split the patient file and bring up the new patient file in the window when the split is complete.";
		}

		// Only an explicit No stops the split; closing the dialog returns CLOSED_OPTION, which
		// lets it proceed.
		int selected = JOptionPane.showConfirmDialog (_root, "Create a new patient file starting from the current image you are viewing?\n\n" + message,
			"New Patient File Confirmation", JOptionPane.YES_NO_OPTION);

		return selected != JOptionPane.NO_OPTION;
	}

	/**
	 * Callable from any thread; off the event thread the work is posted to the event queue.
	 */
	public void setBusyCursor () {
		if (SwingUtilities.isEventDispatchThread()) {
			setBusyCursorImpl();
		} else {
			SwingUtilities.invokeLater (new Runnable() {
				@Override
				public void run () {
					setBusyCursorImpl();
				}
			});
		}
	}

	private void setBusyCursorImpl () {
		if (!_hourglassAdded) {
			// The label is added to the drag layer of the root layered pane the first time only;
			// later calls just show it.
			GuiHelper.getRootLayeredPane (_root).add (_ahsHourglass, JLayeredPane.DRAG_LAYER);
			_hourglassAdded = true;
		}
		_ahsHourglass.setVisible (true);
	}

	public void setDefaultCursor () {
		if (SwingUtilities.isEventDispatchThread()) {
			setDefaultCursorImpl();

		} else {
			SwingUtilities.invokeLater (new Runnable() {
				@Override
				public void run () {
					setDefaultCursorImpl();
				}
			});
		}

	}

	private void setDefaultCursorImpl () {
		_ahsHourglass.setVisible (false);
	}

	/**
	 * Wraps _root in a JXLayer whose UI moves the hourglass label to follow the mouse; painting is
	 * left unchanged.
	 */
	public JComponent getWrappedLayer () {

		AbstractLayerUI<JComponent> layerUI = new AbstractLayerUI<JComponent>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintLayer (final Graphics2D g, final JXLayer<? extends JComponent> l) {
				super.paintLayer (g, l);
			}

			@Override
			protected void processMouseMotionEvent (MouseEvent e, JXLayer<? extends JComponent> l) {
				final int HOURGLASS_OFFSET = -2;
				Point p = GuiHelper.getRootLayeredPane (_root).getLocationOnScreen();
				Point m = e.getLocationOnScreen();
				// Converted to layered-pane coordinates and shifted by the offset: a mouse at
				// screen (500, 300) over a pane at (100, 50) puts the label at (398, 248).
				_ahsHourglass.setLocation (m.x - p.x + HOURGLASS_OFFSET, m.y - p.y + HOURGLASS_OFFSET);
				_root.repaint();
			};

		};

		final JXLayer<JComponent> jxlayer = new JXLayer<JComponent>(_root);
		jxlayer.setUI (layerUI);
		return jxlayer;
	}

	/**
	 * A note as the tables track it. workflowNote is null for notes created in this window and set
	 * for notes loaded from the file; saveNotes updates and deletes through that reference.
	 */
	private static class Note extends BaseBusinessBean<Note> {
		String text;
		WorkflowNoteType type;
		int sequence;
		WorkflowNote workflowNote;

		public Note (String text, WorkflowNoteType noteType, int sequence) {
			super();
			this.text = text;
			this.type = noteType;
			this.sequence = sequence;
		}

		/**
		 * Copies text, type and sequence so that edits change only this Note until saveNotes
		 * writes them back.
		 */
		public Note (WorkflowNote workflowNote) {
			this.text = workflowNote.getText();
			this.type = workflowNote.getType();
			this.sequence = workflowNote.getSequence();
			this.workflowNote = workflowNote;
		}

		/**
		 * Null for unsaved notes, so their Created cell has no value.
		 */
		DateTime getCreationTimestamp () {
			return workflowNote == null ? null : workflowNote.getCreationTimestamp();
		}

		/**
		 * Only sequence is hashed, which agrees with identity equality, since the same object
		 * always has the same sequence.
		 */
		@Override
		public int hashCode () {
			final int prime = 31;
			int result = 1;
			result = prime * result + sequence;
			return result;
		}

		/**
		 * Identity equality lets list removal and change tracking find the exact row object, even
		 * when two notes share text, type and sequence.
		 */
		@Override
		public boolean equals (Object obj) {
			return this == obj;
		}

		@Override
		public String toString () {
			StringBuilder builder = new StringBuilder();
			builder.append ("Note(");
			builder.append ("uid=");
			builder.append (workflowNote == null ? "null" : workflowNote.getUid());
			builder.append (", text=");
			builder.append (text);
			builder.append (", type=");
			builder.append (type.toString());
			builder.append (", sequence=");
			builder.append (sequence);
			builder.append (")");
			return builder.toString();
		}

	}

	enum PatientFileSplitType {
		splitAndClose,
		gotoNextStageThenSplit,
		chooseNextStageThenSplit;
	}

	/**
	 * Inserts create a WorkflowNote on the file through addNote and insert it; updates copy text
	 * and type into the wrapped note; deletes remove the wrapped note. Each failure is logged and
	 * skipped.
	 */
	@SuppressWarnings ("synthetic-access")
	private void saveNotes (ChangeSet<Note> notesChangeSet, final PatientFile finaledPatientFile) {
		ScanningDao dao = ScanningDao.Impl.get();
		for (final Note note : notesChangeSet.getInserts()) {
			try {
				dao.insert (finaledPatientFile.addNote (note.text, note.type, note.sequence));
			} catch (Exception e) {
				logger.error ("error inserting {}", note, e);
			}
		}

		for (final Note note : notesChangeSet.getUpdates()) {
			try {
				note.workflowNote.setText (note.text);
				note.workflowNote.setType (note.type);
				dao.update (note.workflowNote);
			} catch (Exception e) {
				logger.error ("error updating {}", note, e);
			}
		}

		for (final Note note : notesChangeSet.getDeletes()) {
			try {
				dao.delete (note.workflowNote);
			} catch (Exception e) {
				logger.error ("error deleting {}", note, e);
			}
		}
	}

	@SuppressWarnings ("synthetic-access")
	private void scheduleImageDownloading () {

		// Small batches were prefetched whole in setPatientFile, so nothing is done here for them.
		if (_batchVisibleImages.size() <= _deployEdgeProperties.getImagePrefetchThreshold()) { return; }

		int currentImageIndex;
		{
			// The viewer's current image is cast to ScannedImageProxy to get its id, and if that
			// id is not in the batch list, position 0 is used.
			Long currentImageId = ((ScannedImageProxy) _imageViewer.getCurrentImage()).getScannedImage().getId();

			currentImageIndex = 0;
			for (int i = 0; i < _batchVisibleImages.size(); i++) {
				if (currentImageId.equals (_batchVisibleImages.get (i).getId())) {
					currentImageIndex = i;
					break;
				}
			}
		}

		// Schedules from the current image up to range images ahead, then range images back,
		// skipping out-of-range indexes: with range 3 and current index 1 in 10 images, indexes 1
		// to 4 and then 0 are scheduled.
		for (int i = currentImageIndex; i <= currentImageIndex + _deployEdgeProperties.getImagePrefetchRange(); i++) {
			if (i < _batchVisibleImages.size()) {
				_batchVisibleImages.get (i).getImageProxy().scheduleDownload();
			}
		}
		for (int i = currentImageIndex - 1; i >= currentImageIndex - _deployEdgeProperties.getImagePrefetchRange(); i--) {
			if (i >= 0) {
				_batchVisibleImages.get (i).getImageProxy().scheduleDownload();
			}
		}
	}

	/**
	 * Keeps only the first transaction of each run of consecutive transactions at the same stage:
	 * stages 10, 10, 30, 30, 10 keep the first, third and fifth, in the order getTransactions
	 * returns them.
	 */
	private void setPatientFileHistory (final PatientFile patientFile) {
		List<PatientFileTransaction> patientFileTransactions = patientFile.getTransactions();

		List<PatientFileTransaction> displayedTransactions = new ArrayList<PatientFileTransaction>();
		String currentStageId = null;
		for (PatientFileTransaction pfTransaction : patientFileTransactions) {
			if (!pfTransaction.getStage().getId().equals (currentStageId)) {
				displayedTransactions.add (pfTransaction);
				currentStageId = pfTransaction.getStage().getId();
			}
		}

		_historyModel.setRows (displayedTransactions);
	}

	/**
	 * Returns the main entry panel, not the per-dialog panels made by showEditCodingChargeDialog.
	 */
	public ChargeEntryPanel getChargeEntryPanel () {
		return _chargeEntryPanel;
	}

}
