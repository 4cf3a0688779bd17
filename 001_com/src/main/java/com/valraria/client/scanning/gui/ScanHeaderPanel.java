/*
 * Builds the Swing form for the header of a new scan batch; on Create it validates the form, saves
 * a ScanBatch and its custom-field extra data through ScanningDao, then passes the batch and the
 * chosen indexing option to the Listener. The constructor with true runs init: initComponents
 * creates and lays out the widgets, initPartTwo binds the models, wires listeners and loads the
 * user's companies and batch types, and setEnabled(true) finishes. The combo boxes cascade:
 * choosing a company loads its divisions in a SwingWorker, and choosing a division loads its
 * active locations and doctors the same way. main builds with false so it can set _user before
 * init runs.
 */
package com.valraria.client.scanning.gui;

import com.valraria.corp.BatchType;
import com.valraria.corp.BusinessEntity;
import com.valraria.corp.Company;
import com.valraria.corp.Division;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScanBatchExtraData;
import com.valraria.corp.User;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ScanningDao;
import com.valraria.util.UserContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import net.model3.chrono.DateOnly;
import net.model3.collections.ListX;
import net.model3.collections.MapX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.logging.SimpleLoggingConfigurator;
import net.model3.swing.GuiHelper;
import net.model3x.swing.M3Panel;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;

public class ScanHeaderPanel {

	final static private Log logger = LogHelper.getLog();

	private static final long serialVersionUID = 1L;

	/**
	 * Callback told about each batch after it has been inserted, together with the indexing option
	 * that was selected when Create was pressed.
	 */
	public static interface Listener {
		void scanBatchCreated(ScanBatch scanBatch,
				IndexOptionEnum  batchIndexedValueConstant);
	}

	/**
	 * Each model backs one combo box, and initComponents builds the boxes on these same instances,
	 * so the items loaded later by the listeners show up in the boxes.
	 */
	EntityComboBoxModel<Company> _companyModel = EntityComboBoxModel.create();
	EntityComboBoxModel<Division> _divisionModel = EntityComboBoxModel.create();
	EntityComboBoxModel<Location> _locationModel = EntityComboBoxModel.create();
	EntityComboBoxModel<Doctor> _doctorModel = EntityComboBoxModel.create();
	EntityComboBoxModel<BatchType> _batchTypeModel = EntityComboBoxModel
			.create();
	EntityComboBoxModel<User> _nextUserModel = EntityComboBoxModel.create();
	/**
	 * Cached by getUser; main sets it directly so the form can run without a UserContext.
	 */
	User _user;
	M3Panel _mainPanel;
	JTextArea _commentTF;
	JComboBox _companyCB;
	JComboBox _divisionCB;
	JButton _createButton;
	TextFieldDateOnlyChooser _dateOfServiceDC;
	JLabel _disabledMessage;
	JComboBox _doctorCB;
	JLabel _dosMsg;
	JComboBox _locationOfServiceCB;
	JLabel _locationOfServiceMsg;
	IntegerField _numberOfPages;
	JLabel _numberOfPagesMsg;
	IntegerField _numberOfPatientFiles;
	JLabel _numberOfPatientFilesMsg;
	JComboBox _batchType;
	JLabel _batchTypeMsg;
	JComboBox _indexingCB;
	/**
	 * Laid out after Batch Type, enabled and cleared with the form; createScanBatch saves each
	 * non-null value under the field's name.
	 */
	List<ScanCustomField> _customFields;

	/**
	 * The default does nothing, so processCreateButtonAction can always call the listener without
	 * a null check.
	 */
	private Listener _listener = new Listener(){
		public void scanBatchCreated(ScanBatch scanBatch,
				IndexOptionEnum batchIndexedValueConstant) {
		}};

	/**
	 * With false, every component stays null until init is called, so getMainPanel returns null
	 * until then.
	 */
	public ScanHeaderPanel(boolean initialize) {
		if (initialize) {
			init();
		}
	}

	/**
	 * The order is required: initPartTwo and setEnabled use the components and _mainPanel that
	 * initComponents creates.
	 */
	private void init() {
		initComponents();
		initPartTwo();
		setEnabled(true);
	}

	/**
	 * Fetched from UserContext on the first call only and then reused.
	 */
	public User getUser() {
		if (_user == null) {
			_user = UserContext.Impl.get().getUser();
		}
		return _user;
	}

	private void initPartTwo() {
		// The doctor box may be left empty, and validateForm does not require a doctor, so a batch
		// can be saved with a null doctor.
		_doctorModel.setNullable(true);
		_companyCB.setModel(_companyModel);
		_divisionCB.setModel(_divisionModel);
		_locationOfServiceCB.setModel(_locationModel);
		_doctorCB.setModel(_doctorModel);
		_nextUserModel.setItems(new ArrayList<User>());
		_nextUserModel.setNullable(false);
		_nextUserModel.setDefault(null);

		for (BusinessEntity entity : getUser().getBusinessEntities()) {
			logger.debug("biz entities {}={}", entity.entityId.get(),
					entity.value.get());
		}
		_companyModel.setItems(getUser().allowedCompanies.get());
		_companyCB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The division lookup runs in doInBackground, off the event thread. done() runs on
				// the event thread and updates the model there, unless another company has been
				// chosen since. With no company or on an exception, the empty list clears the
				// division choices.
				final Company company = _companyModel.getSelectedEntity();
				new SwingWorker<Void, Void>() {
					List<Division> divisions = Collections.emptyList();

					@Override
					protected Void doInBackground() throws Exception {
						try {
							if (company != null) {
								divisions = getUser().getAuthorizedDivisions(
										company);
							}
						} catch (Exception ex) {
							logger.warn(ex);
						}
						return null;
					}

					@Override
					protected void done() {
						if (company != _companyModel.getSelectedEntity()) {
							return;
						}
						_divisionModel.setItems(divisions);
						_divisionModel.reset();
					}
				}.execute();
			}
		});
		// Loads the selected division's active locations and active doctors off the event thread;
		// with no division, or on an exception, both lists stay empty, so done() clears the
		// location and doctor choices.
		_divisionCB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<Void, Void>() {
					List<Location> losList = ListX.create();
					List<Doctor> doctors = ListX.create();

					@Override
					protected Void doInBackground() throws Exception {
						try {
							Division selectedDivision = _divisionModel
									.getSelectedEntity();
							if (selectedDivision != null) {

								for (Location location : getUser()
										.getAuthorizedLocations(
												selectedDivision)) {
									if (location.isActive()) {
										losList.add(location);
									}
								}
								doctors = selectedDivision.getActiveDoctors();
							}
						} catch (Exception ex) {
							logger.warn(ex);
						}
						return null;
					}

					@Override
					protected void done() {
						_locationModel.setItems(losList);
						_locationModel.reset();
						_doctorModel.setItems(doctors);
						_doctorModel.reset();
					}
				}.execute();

			}
		});

		// This runs after the listeners are registered because selecting the first company fires
		// the company listener, which starts loading that company's divisions.
		if (_companyModel.getSize() > 0) {
			_companyCB.setSelectedIndex(0);
		}

		_batchType.setModel(_batchTypeModel);
		_batchTypeModel.setItems(getUser().batchTypes.get());

		_dosMsg.setVisible(false);
		_numberOfPagesMsg.setVisible(false);
		_createButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				processCreateButtonAction();
			}

		});
		// Pressing Enter while the button has focus creates the batch just as a click does.
		_createButton.addKeyListener(new KeyAdapter(){

			@Override
			public void keyTyped(KeyEvent e) {
				// key-typed events carry no key code, only the character
				if (e.getKeyChar() == '\n') {
					processCreateButtonAction();
				}
			}

		});
		_indexingCB.setModel(new DefaultComboBoxModel<String>(IndexOptionEnum.getIdKeySet()));
		// Index 1 is the default choice, so the option set needs at least two entries, or
		// JComboBox throws IllegalArgumentException.
		_indexingCB.setSelectedIndex(1);
		// Clears the fields and error labels before the form is first shown.
		resetForm();
	}

	/**
	 * createScanBatch resets the form before the indexing value is read here; this works because
	 * resetForm never touches _indexingCB, so the user's choice carries over to the next batch.
	 */
	private void processCreateButtonAction() {
		if (!validateForm()) {
			return;
		}
		final ScanBatch scanBatch = createScanBatch();
		IndexOptionEnum indexVal = IndexOptionEnum
				.enumFromSelectorString((String) _indexingCB.getSelectedItem());
		_listener.scanBatchCreated(scanBatch, indexVal);
	}

	/**
	 * Clears and hides the five error labels; _disabledMessage is not one of them, so its
	 * visibility is left to setEnabled.
	 */
	void resetErrorMessages() {
		for (JLabel label : new JLabel[] { _dosMsg, _locationOfServiceMsg,
				_numberOfPagesMsg, _numberOfPatientFilesMsg, _batchTypeMsg }) {
			label.setText("");
			label.setVisible(false);
			label.setForeground(Color.RED);
		}
	}

	/**
	 * Creates each widget on its model and then lays them out in label/field rows using constraint
	 * strings in MigLayout syntax: "right" aligns a label, "wrap" ends a row, and "spanx" lets a
	 * message label span both columns.
	 */
	void initComponents() {

		_mainPanel = new M3Panel("ins 10", "[][fill]");

		this._commentTF = new JTextArea();
		_companyCB = new JComboBox(_companyModel);
		_divisionCB = new JComboBox(_divisionModel);
		_createButton = new JButton("Create");

		_dateOfServiceDC = new TextFieldDateOnlyChooser();

		_disabledMessage = new JLabel();
		_doctorCB = new JComboBox(_doctorModel);
		_dosMsg = new JLabel();
		_locationOfServiceCB = new JComboBox(_locationModel);
		_locationOfServiceMsg = new JLabel();
		_numberOfPages = new IntegerField();
		_numberOfPagesMsg = new JLabel();
		_numberOfPatientFiles = new IntegerField();
		_numberOfPatientFilesMsg = new JLabel();
		_batchType = new JComboBox(_batchTypeModel);
		_batchTypeMsg = new JLabel();
		_disabledMessage = new JLabel();
		_indexingCB = new JComboBox();
		_customFields = ListX.create(new ScanCustomField.LongScanCustomField(
				"depositNumber", "Deposit #", 12).asScanCustomField());

		// BEGIN partOne
		_mainPanel.setBackground(Color.white);

		// Shown only while setEnabled(false) is in effect.
		_disabledMessage
				.setText("<html>Can only create one batch at a time. Finish the current batch before starting a new one.</html>");

		_dosMsg.setForeground(Color.red);
		_numberOfPagesMsg.setForeground(Color.red);
		_numberOfPatientFilesMsg.setForeground(Color.red);

		_commentTF.setColumns(132);
		_commentTF.setRows(5);
		_commentTF.setBorder(new LineBorder(Color.gray));
		_mainPanel.add(_disabledMessage, "wrap, spanx");
		_mainPanel.add(new JLabel("Company"), "right");
		_mainPanel.add(_companyCB, "wrap, growx");
		_mainPanel.add(new JLabel("Division"), "right");
		_mainPanel.add(_divisionCB, "wrap, growx");
		_mainPanel.add(new JLabel("Location"), "right");
		_mainPanel.add(_locationOfServiceCB, "wrap, growx");
		_mainPanel.add(_locationOfServiceMsg, "wrap, spanx");
		_mainPanel.add(new JLabel("Date of Service"), "right");
		_mainPanel.add(_dateOfServiceDC, "wrap");
		_mainPanel.add(_dosMsg, "wrap, spanx");
		_mainPanel.add(new JLabel("Doctor"), "right");
		_mainPanel.add(_doctorCB, "wrap");
		_mainPanel.add(new JLabel("Number of Pages"), "right");
		_mainPanel.add(_numberOfPages, "wrap");
		_mainPanel.add(_numberOfPagesMsg, "wrap, spanx");
		_mainPanel.add(new JLabel("Indexing"), "right");
		_mainPanel.add(_indexingCB, "wrap");
		_mainPanel.add(new JLabel("Number of Patient Files"), "right");
		_mainPanel.add(_numberOfPatientFiles, "wrap");
		_mainPanel.add(_numberOfPatientFilesMsg, "wrap, spanx");
		_mainPanel.add(new JLabel("Batch Type"), "right");
		_mainPanel.add(_batchType, "wrap");
		_mainPanel.add(_batchTypeMsg, "wrap, spanx");
		// END partOne

		for (ScanCustomField field : _customFields) {
			field.addToPanel(_mainPanel);
		}

		_mainPanel.add(new JLabel("Notes"), "right");
		_mainPanel.add(_commentTF, "wrap");
		_mainPanel.add(_createButton, "center, spanx");
	}

	/**
	 * Disabling shows the message and hides the Create button, which changes the layout.
	 */
	public void setEnabled(boolean enabled) {
		_mainPanel.setEnabled(enabled);

		_companyCB.setEnabled(enabled);
		_divisionCB.setEnabled(enabled);
		_locationOfServiceCB.setEnabled(enabled);
		_dateOfServiceDC.setEnabled(enabled);
		_doctorCB.setEnabled(enabled);
		_numberOfPages.setEnabled(enabled);
		_numberOfPatientFiles.setEnabled(enabled);

		for (ScanCustomField field : _customFields) {
			field.setEnabled(enabled);
		}

		_disabledMessage.setVisible(!enabled);
		_createButton.setVisible(enabled);
		_commentTF.setEnabled(enabled);
		_createButton.setEnabled(enabled);
		GuiHelper.doLayoutHack(_mainPanel);
	}

	/**
	 * Every rule is checked without stopping at the first failure, so each bad field shows its own
	 * message at once. Zero pages passes because only negative values fail, but zero patient files
	 * fails. A date of service equal to today passes because only a later date fails. Company and
	 * division are covered through the location check alone.
	 */
	public boolean validateForm() {
		resetErrorMessages();

		boolean valid = true;

		DateOnly now = new DateOnly();

		DateOnly time = _dateOfServiceDC.getValue();
		if (time == null) {
			_dosMsg.setText("Date of service must be entered");
			_dosMsg.setVisible(true);
			valid = false;
		}
		else if (time.greaterThan(now)) {
			_dosMsg.setText("Date of service cannot be in the future");
			_dosMsg.setVisible(true);
			valid = false;
		}

		if (_batchTypeModel.getSelectedEntity() == null) {
			_batchTypeMsg.setText("Batch type must be entered");
			_batchTypeMsg.setVisible(true);
			valid = false;
		}

		if (_locationModel.getSelectedEntity() == null) {
			_locationOfServiceMsg
					.setText("Company/Division/Location of Service must be entered");
			_locationOfServiceMsg.setVisible(true);
			valid = false;
		}

		if (_numberOfPages.getValue() < 0) {
			_numberOfPagesMsg
					.setText("Must enter a valid number for the expected number of pages");
			_numberOfPagesMsg.setVisible(true);
			valid = false;
		}

		if (_numberOfPatientFiles.getValue() <= 0) {
			_numberOfPatientFilesMsg
					.setText("Must enter a valid number for the expected number of patient files");
			_numberOfPatientFilesMsg.setVisible(true);
			valid = false;
		}

		return valid;
	}

	/**
	 * Requires that validateForm has passed: a null date of service would fail at
	 * getValue().inMillis(). The id comes from nextControlNumber before the insert. The batch row
	 * is inserted before the extra-data row that refers to it. An extra-data row is inserted even
	 * when every custom field is empty.
	 */
	private ScanBatch createScanBatch() {
		ScanBatch scanBatch = new ScanBatch();
		scanBatch.location.set(this._locationModel.getSelectedEntity());
		scanBatch.dateOfService.set(new java.sql.Date(_dateOfServiceDC
				.getValue().inMillis()));
		scanBatch.doctor.set(_doctorModel.getSelectedEntity());
		scanBatch.batchType.set(_batchTypeModel.getSelectedEntity());
		scanBatch.expectedImageCount.set(_numberOfPages.getValue());
		scanBatch.expectedVisitCount.set(_numberOfPatientFiles.getValue());

		scanBatch.comment.set(_commentTF.getText());

		Long controlNumber = ScanningDao.Impl.get().nextControlNumber(
				ScanBatch.class);

		scanBatch.id.set(controlNumber);
		scanBatch.stage.set(Stage.ScanningInProgress.get());

		ScanningDao.Impl.get().insert(scanBatch);

		// save extra data
		Map<String, Object> extraData = MapX.create();
		for (ScanCustomField field : _customFields) {
			if (field.getValue() != null) {
				extraData.put(field.getName(), field.getValue());
			}
		}

		ScanBatchExtraData batchData = new ScanBatchExtraData(scanBatch,
				extraData);
		ScanningDao.Impl.get().insert(batchData);

		resetForm();
		return scanBatch;
	}

	public void resetForm() {
		resetErrorMessages();
		// below must be reset as well
		_companyModel.reset();
		_divisionModel.reset();
		_locationModel.reset();
		_dateOfServiceDC.setValue(null);
		_doctorModel.reset();
		_numberOfPages.setValue(0);
		// Batch type is cleared by selecting null rather than by reset.
		_batchTypeModel.setSelectedItem(null);
		_nextUserModel.reset();
		_commentTF.setText("");
		_numberOfPatientFiles.setValue(0);
		_numberOfPatientFilesMsg.setText("");

		for (ScanCustomField field : _customFields) {
			field.clear();
		}
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	public Component getMainPanel() {
		return _mainPanel;
	}

	public static void main(String[] args) throws Exception {
		new SimpleLoggingConfigurator().addEclipseConsoleAppender();
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		ScanHeaderPanel panel = new ScanHeaderPanel(false);
		// A new User is set here so getUser does not go to UserContext.
		panel._user = new User();
		panel.init();
		GuiHelper.createFrame(panel._mainPanel);
	}
}
