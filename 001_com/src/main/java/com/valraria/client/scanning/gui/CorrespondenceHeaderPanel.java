/*
 * Builds a form for creating one scan batch from a CorrespondenceScanningInfo. The form is held in
 * an M3Panel rather than being a component itself. The info's company, division, location, batch
 * type and doctor ids are matched, ignoring case, against the current user's allowed lists.
 * Company, division, patient number and encounter are shown read-only, while date, page count and
 * notes are edited. Create, by click or Enter, validates the form, inserts a new ScanBatch through
 * ScanningDao, resets the form and then notifies the listener. Passing init=false delays building
 * the widgets, so the caller can set _user first, but init must run before any other method
 * touches them.
 */
package com.valraria.client.scanning.gui;

import com.valraria.corp.BatchType;
import com.valraria.corp.BusinessEntity;
import com.valraria.corp.Company;
import com.valraria.corp.Division;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.cdl.CDLEntity;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.dao.ScanningDao;
import com.valraria.util.UserContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import net.model3.chrono.DateOnly;
import net.model3.collections.SetX;
import net.model3.lang.StringX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.logging.SimpleLoggingConfigurator;
import net.model3.swing.GuiHelper;
import net.model3x.swing.M3Panel;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;

public class CorrespondenceHeaderPanel {
	private static final Log logger = LogHelper.getLog();
	private static final long serialVersionUID = 1L;
	
	/*
	 * Standalone test entry point that shows the panel in a frame
	 */
	public static void main(String[] args) throws Exception {
		
		// Logging is configured before anything in the panel logs.
		SimpleLoggingConfigurator configurator = new SimpleLoggingConfigurator();
		configurator.addEclipseConsoleAppender();
		
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		
		// Without the server the blank user below is given the company and division the info names.
		CorrespondenceScanningInfo correspondenceScanningInfo = new CorrespondenceScanningInfo("SINY", "DEMO", "", "", "", "", "");
		
		// Built without init so _user can be replaced first. getUser only asks UserContext when
		// _user is still null.
		CorrespondenceHeaderPanel panel = new CorrespondenceHeaderPanel(correspondenceScanningInfo, false);
		panel._user = new User();
		Company company = new Company();
		company.id.set(correspondenceScanningInfo.getCompany());
		panel._user.allowedCompanies.add(company);
		Division division = new Division();
		division.id.set(correspondenceScanningInfo.getDivision());
		panel._user.allowedDivisions.add(division);
		
		panel.init();
		
		GuiHelper.createFrame(panel._mainPanel);
	}
	
	/**
	 * Emptied and made non-nullable in initPartTwo. Here it is otherwise only reset.
	 */
	EntityComboBoxModel<User> _nextUserModel = EntityComboBoxModel.create();
	
	/**
	 * Filled lazily by getUser and reused for every lookup after that.
	 */
	User _user;
	
	M3Panel _mainPanel;
	JTextArea _commentTF;
	JTextField _companyTextField;
	JTextField _divisionTextField;
	JLabel _locationMsg;
	TextFieldDateOnlyChooser _dateOfServiceDC;
	JLabel _dosMsg;
	IntegerField _numberOfPages;
	JLabel _numberOfPagesMsg;
	JTextField _patientNumber;
	JLabel _patientNumberMsg;
	JTextField _encounterNumber;
	JLabel _encounterMsg;
	JButton _createButton;
	
	JLabel _disabledMessage;
	CorrespondenceScanningInfo _correspondenceScanningInfo;
	
	/**
	 * Called only after the batch has been inserted and the form reset.
	 */
	public interface Listener {
		public void scanBatchCreated(ScanBatch batch, IndexOptionEnum indexOption);
	}
	
	/**
	 * A no-op default, so processCreateButtonAction can call the listener before setListener is
	 * ever used.
	 */
	private Listener _listener = new Listener() {
		@Override
		public void scanBatchCreated(ScanBatch batch, IndexOptionEnum indexOption) {
		}
	};
	
	public CorrespondenceHeaderPanel(CorrespondenceScanningInfo correspondenceScanningInfo, boolean init) {
		_correspondenceScanningInfo = correspondenceScanningInfo;
		if (init) {
			init();
		}
	}
	
	/**
	 * Order matters. initComponents creates the widgets the later steps use. setEnabled(true)
	 * enables company, division and patient number. initPartThree must run after it to disable
	 * them again.
	 */
	private void init() {
		initComponents();
		initPartTwo();
		setEnabled(true);
		initPartThree();
	}
	
	public User getUser() {
		if (_user == null) {
			_user = UserContext.Impl.get().getUser();
		}
		return _user;
	}
	
	private void initPartTwo() {
		_nextUserModel.setItems(new ArrayList<User>());
		_nextUserModel.setNullable(false);
		_nextUserModel.setDefault(null);
		
		// Log the user's business entities
		for (BusinessEntity next : getUser().getBusinessEntities()) {
			logger.debug("biz entities {}={}", next.entityId.get(), next.value.get());
		}
		
		// The date defaults to today, and resetForm leaves it unchanged.
		_dateOfServiceDC.setValue(new DateOnly());
		_dosMsg.setVisible(false);
		_numberOfPagesMsg.setVisible(false);
		_createButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				
				processCreateButtonAction();
			}
		});
		
		_createButton.addKeyListener(new KeyAdapter() {
			
			// Key codes are only set on pressed/released events, not on typed events
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					processCreateButtonAction();
				}
			}
		});
		
		resetForm();
	}
	
	/**
	 * A blank company id returns null without looking at the user. The loop does not stop at a
	 * match, so with several matches the last one wins. For example, info "SINY" matches an
	 * allowed company with id "siny".
	 */
	private Company getCompany() {
		String company = _correspondenceScanningInfo.getCompany();
		Company returnCompany = null;
		if (StringX.isNotBlank(company)) {
			List<Company> allowedCompanies = getUser().allowedCompanies.get();
			for (int i = 0; i < allowedCompanies.size(); i++) {
				Company next = allowedCompanies.get(i);
				if (company.equalsIgnoreCase(next.getId())) {
					returnCompany = next;
				}
			}
		}
		logger.debug("getCompanyFromSystemProperties -- company system parm ='{}' and resolved Company is {}", company, returnCompany);
		return returnCompany;
	}
	
	private Division getDivision() {
		String division = _correspondenceScanningInfo.getDivision();
		Division returnDivision = null;
		if (StringX.isNotBlank(division)) {
			List<Division> allowedDivisions = getUser().allowedDivisions.get();
			for (int i = 0; i < allowedDivisions.size(); i++) {
				Division next = allowedDivisions.get(i);
				if (division.equalsIgnoreCase(next.getId())) {
					returnDivision = next;
				}
			}
		}
		logger.debug("getDivisionFromSystemProperties -- division system parm ='{}' and resolved Division is {}", division, returnDivision);
		return returnDivision;
	}
	
	/**
	 * A location matches only if company and division both resolved and its CDL entity belongs to
	 * both. For example, with SINY/DEMO and location "L1", an "l1" under SINY/DEMO is chosen but
	 * an "L1" under another division is skipped. A null location id never matches, because
	 * equalsIgnoreCase(null) is false.
	 */
	private Location getLocation() {
		String location = _correspondenceScanningInfo.getLocation();
		List<Location> allowedLocations = getUser().allowedLocations.get();
		Company company = getCompany();
		Division division = getDivision();
		
		Location returnLocation = null;
		for (int i = 0; i < allowedLocations.size(); i++) {
			Location next = allowedLocations.get(i);
			
			CDLEntity cdlEntity = next.getCDLEntity();
			// If company or division is unresolved the check is false, and because of the
			// short-circuit the CDL entity is not consulted.
			Boolean isCompany = (company != null && cdlEntity.getCompany().getId().equalsIgnoreCase(company.getId()));
			Boolean isDivision = (division != null && cdlEntity.getDivision().getId().equalsIgnoreCase(division.getId()));
			Boolean isLocation = (next.getId().equalsIgnoreCase(location));
			
			if (isCompany && isDivision && isLocation) {
				returnLocation = next;
			}
		}
		logger.debug("getLocationFromSystemProperties -- location system parm ='{}' and resolved Location is {}", location, returnLocation);
		return returnLocation;
	}
	
	private BatchType getBatchType() {
		String batchType = _correspondenceScanningInfo.getBatchType();
		BatchType returnBatchType = null;
		if (StringX.isNotBlank(batchType)) {
			List<BatchType> allowedBatchTypes = getUser().batchTypes.get();
			for (int i = 0; i < allowedBatchTypes.size(); i++) {
				BatchType next = allowedBatchTypes.get(i);
				if (batchType.equalsIgnoreCase(next.getId())) {
					returnBatchType = next;
				}
			}
		}
		logger.debug("getBatchTypeFromSystemProperties -- batchType system parm ='{}' and resolved BatchType is {}", batchType, returnBatchType);
		return returnBatchType;
	}
	
	/**
	 * Active doctors from every allowed division are merged into one set, so a doctor listed under
	 * two divisions is checked once. The search is not limited to the resolved division. If
	 * several doctors match, the last one in the set's iteration order wins.
	 */
	private Doctor getDoctor() {
		String doctor = _correspondenceScanningInfo.getDoctor();
		Doctor doctorResult = null;
		if (StringX.isNotBlank(doctor)) {
			Set<Doctor> allowedDoctors = SetX.create();
			
			for (Division div : getUser().allowedDivisions) {
				allowedDoctors.addAll(div.getActiveDoctors());
			}
			
			for (Doctor entity : allowedDoctors) {
				if (doctor.equalsIgnoreCase(entity.getId())) {
					doctorResult = entity;
				}
			}
		}
		logger.debug("getDoctorFromSystemProperties -- doctor system parm ='{}' and resolved Doctor is {}", doctor, doctorResult);
		return doctorResult;
	}
	
	private void initPartThree() {
		
		String patientNumber = _correspondenceScanningInfo.resolvePatientNumberString();
		String encounter = _correspondenceScanningInfo.getEncounter();
		
		// An id the user may not use is shown as given; validateForm then refuses the batch.
		Company company = getCompany();
		_companyTextField.setText(company != null ? company.getId() : _correspondenceScanningInfo.getCompany());
		// Unlike setEnabled, this disables the encounter field as well. setEnabled never changes
		// the encounter field, so it stays read-only even if setEnabled(true) is called later.
		_companyTextField.setEnabled(false);
		
		Division division = getDivision();
		_divisionTextField.setText(division != null ? division.getId() : _correspondenceScanningInfo.getDivision());
		_divisionTextField.setEnabled(false);
		
		_patientNumber.setText(patientNumber);
		_patientNumber.setEnabled(false);
		
		_encounterNumber.setText(encounter);
		_encounterNumber.setEnabled(false);
		
	}
	
	/**
	 * Nothing is created or reported unless every check passes. The index option sent is always
	 * None.
	 */
	private void processCreateButtonAction() {
		if (validateForm()) {
			ScanBatch batch = createScanBatch();
			_listener.scanBatchCreated(batch, IndexOptionEnum.None);
		}
	}
	
	/**
	 * Only the date, page count and location messages are cleared and hidden. The patient and
	 * encounter message labels are not touched.
	 */
	void resetErrorMessages() {
		for (JLabel lbl : new JLabel[] {
				_dosMsg, _numberOfPagesMsg, _locationMsg
		}) {
			lbl.setText("");
			lbl.setVisible(false);
			lbl.setForeground(Color.RED);
		}
	}
	
	void initComponents() {
		// Each row is a right-aligned label followed by its field, with "wrap" ending the row.
		// Message labels span the whole row under the field they belong to.
		_mainPanel = new M3Panel("ins 10", "[][fill]");
		
		_commentTF = new JTextArea();
		_companyTextField = new JTextField();
		_divisionTextField = new JTextField();
		_locationMsg = new JLabel();
		_createButton = new JButton("Create");
		_dateOfServiceDC = new TextFieldDateOnlyChooser();
		_disabledMessage = new JLabel();
		_dosMsg = new JLabel();
		_numberOfPages = new IntegerField();
		_numberOfPagesMsg = new JLabel();
		_patientNumber = new JTextField();
		_patientNumberMsg = new JLabel();
		_encounterNumber = new JTextField();
		_encounterMsg = new JLabel();
		_disabledMessage = new JLabel();
		
		JSeparator separator = new JSeparator();
		separator.setOrientation(SwingConstants.HORIZONTAL);
		separator.setBackground(Color.black);
		// The large preferred width, together with spanx, makes the separator run across the full
		// form.
		separator.setPreferredSize(new Dimension(2000, 1));
		
		_mainPanel.setBackground(Color.white);
		_disabledMessage.setText("<html>Can only create one batch at a time. Finish the current batch before starting a new one.</html>");
		_dosMsg.setForeground(Color.red);
		_numberOfPagesMsg.setForeground(Color.red);
		
		_commentTF.setColumns(132);
		_commentTF.setRows(5);
		_commentTF.setBorder(new LineBorder(Color.gray));
		
		_mainPanel.add(_disabledMessage, "wrap, spanx");
		
		_mainPanel.add(new JLabel("Company"), "right");
		_mainPanel.add(_companyTextField, "wrap, growx");
		
		_mainPanel.add(new JLabel("Division"), "right");
		_mainPanel.add(_divisionTextField, "wrap, growx");
		_mainPanel.add(_locationMsg, "wrap, spanx");
		
		_mainPanel.add(new JLabel("Patient Number"), "right");
		_mainPanel.add(_patientNumber, "wrap");
		_mainPanel.add(_patientNumberMsg, "wrap, spanx");
		
		_mainPanel.add(new JLabel("Encounter"), "right");
		_mainPanel.add(_encounterNumber, "wrap");
		_mainPanel.add(_encounterMsg, "wrap, spanx");
		
		_mainPanel.add(separator, "wrap, spanx");
		
		_mainPanel.add(new JLabel("Date"), "right");
		_mainPanel.add(_dateOfServiceDC, "wrap");
		_mainPanel.add(_dosMsg, "wrap, spanx");
		
		_mainPanel.add(new JLabel("Number of Pages"), "right");
		_mainPanel.add(_numberOfPages, "wrap");
		_mainPanel.add(_numberOfPagesMsg, "wrap, spanx");
		
		_mainPanel.add(new JLabel("Notes"), "right");
		_mainPanel.add(_commentTF, "wrap");
		
		_mainPanel.add(_createButton, "center, spanx");
	}
	
	/**
	 * Disabling shows the one-batch-at-a-time message and hides Create. Enabling does the reverse.
	 * The encounter field is never changed here.
	 */
	public void setEnabled(boolean enabled) {
		_mainPanel.setEnabled(enabled);
		_companyTextField.setEnabled(enabled);
		_divisionTextField.setEnabled(enabled);
		_dateOfServiceDC.setEnabled(enabled);
		_numberOfPages.setEnabled(enabled);
		_disabledMessage.setVisible(!enabled);
		_createButton.setVisible(enabled);
		_commentTF.setEnabled((enabled));
		_patientNumber.setEnabled((enabled));
		_createButton.setEnabled((enabled));
		GuiHelper.doLayoutHack(_mainPanel);
	}
	
	/**
	 * Every check runs, so all messages can show at once. A missing date fails. Zero pages is valid;
	 * only a negative count fails. The info's company, division and location must resolve.
	 */
	public boolean validateForm() {
		resetErrorMessages();
		boolean isValid = true;
		
		DateOnly dateOfServiceValue = _dateOfServiceDC.getValue();
		if (dateOfServiceValue != null) {
			// The comparison is against a fresh new DateOnly(), the same kind of value the date
			// field defaults to, so the default date passes.
			if (dateOfServiceValue.greaterThan(new DateOnly())) {
				_dosMsg.setText("Date of service cannot be in the future");
				_dosMsg.setVisible(true);
				isValid = false;
			}
		} else {
			_dosMsg.setText("Date of service must be entered");
			_dosMsg.setVisible(true);
			isValid = false;
		}
		// This check also fails when the company or division cannot be resolved, because
		// getLocation needs both.
		if (getLocation() == null) {
			_locationMsg.setText("Company/Division/Location of Service must be entered");
			_locationMsg.setVisible(true);
			isValid = false;
		}
		if (_numberOfPages.getValue() < 0) {
			_numberOfPagesMsg.setText("Must enter a valid number for the expected number of pages");
			_numberOfPagesMsg.setVisible(true);
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Called only after validateForm passes, so the date is non-null and the location is resolved.
	 * The doctor is optional and the batch type is stored even if it is null. The id is drawn
	 * before the insert. resetForm runs only after the insert returns, so if the insert throws,
	 * the form keeps its input and the listener is not called.
	 */
	private ScanBatch createScanBatch() {
		
		ScanBatch batch = new ScanBatch();
		
		batch.dateOfService.set(new java.sql.Date(_dateOfServiceDC.getValue().inMillis()));
		
		Location placeOfService = getLocation();
		Doctor doctor = getDoctor();
		
		batch.location.set(placeOfService);
		if (doctor != null) {
			batch.doctor.set(doctor);
		}
		
		BatchType summaryBatchType = getBatchType();
		batch.batchType.set(summaryBatchType);
		
		batch.expectedImageCount.set((_numberOfPages.getValue()));
		// Each batch made here always expects exactly one visit.
		batch.expectedVisitCount.set((1));
		
		batch.comment.set(_commentTF.getText());
		
		batch.id.set(ScanningDao.Impl.get().nextControlNumber(ScanBatch.class));
		batch.stage.set(Stage.ScanningInProgress.get());
		
		ScanningDao.Impl.get().insert(batch);
		resetForm();
		return batch;
	}
	
	/**
	 * Clears messages, pages and notes. The date and the read-only fields keep their values.
	 */
	public void resetForm() {
		resetErrorMessages();
		_numberOfPages.setValue(0);
		_nextUserModel.reset();
		_commentTF.setText("");
	}
	
	/**
	 * Replaces the current listener. Only one is kept at a time.
	 */
	public void setListener(Listener listener) {
		_listener = listener;
	}
	
	public Component getMainPanel() {
		return _mainPanel;
	}
}
