/*
 * Swing form that edits one CodingCharge for a patient file. setCodingCharge copies the charge
 * into the fields, document listeners on the procedure and ASA fields keep the current procedure
 * and its base units in step with the text, and selection popups fill code fields. Pressing Enter
 * or the button runs applyEnterButton, which calls validateCodingCharge to check codes against
 * CompanyCPTCodes and the patient file's division, writing accepted values into the charge and
 * collecting red error labels. With no labels the charge goes to the Listener and the form
 * restarts on a fresh charge. setPatientFile must run before validation and before the doctor,
 * location or referral popups, because they all read _patientFile.
 */
package com.valraria.client.scanning.gui;

import com.valraria.client.scanning.gui.TextFieldWithPopup.PopperUpper;
import com.valraria.core.virtualmanager.ReferralDTO;
import com.valraria.corp.CodingCharge;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.PatientFile;
import com.valraria.corp.dto.CompanyCPTCodes;
import com.valraria.corp.dto.CptAsaProcedure;
import com.valraria.corp.dto.CptCode;
import com.valraria.corp.dto.CptDiagnosis;
import com.valraria.corp.dto.CptModifier;
import com.valraria.corp.dto.CptProcedure;
import com.valraria.corp.dto.ScanBatchDTO;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.util.TimeZoneFixer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

import net.java.dev.properties.Property;
import net.java.dev.properties.container.IPropertyContext;
import net.model3.chrono.DateOnly;
import net.model3.chrono.Month;
import net.model3.collections.ListX;
import net.model3.imaging.Size;
import net.model3.lang.ClassX;
import net.model3.lang.Pair;
import net.model3.lang.StringX;
import net.model3.logging.LogHelper;
import net.model3.logging.SimpleLoggingConfigurator;
import net.model3.swing.GuiHelper;
import net.model3x.swing.AbstractColumnHandler;
import net.model3x.swing.BeanListener;
import net.model3x.swing.M3Panel;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;
import net.model3x.swing.domviewer.ComponentTreeModelBuilder;

/**
 * Holds one charge at a time in _codingCharge; whether that charge is being replaced or added sets
 * the Update or Enter caption of the button, and the same flag is passed to the Listener.
 */
public class ChargeEntryPanel extends M3Panel implements ResettableForm {

    static private final net.model3.logging.Log logger = LogHelper.getLog();

    /**
     * Column counts handed to the code fields; they size the fields only, while
     * validateCodingCharge pads codes to its own lengths (5 for procedures, 8 for diagnoses, 2 for
     * modifiers) before lookup.
     */
    private static final int COLUMNS_PROC = 6;
    private static final int COLUMNS_DIA = 8;
    private static final int COLUMNS_MOD = 3;
    private static final int COLUMNS_TRANSPORT_REASON = 4;
    private static final int COLUMNS_CONDITION_CODE = 4;
    private static final long serialVersionUID = 1L;

    /**
     * Stand-alone launcher that shows the panel in a frame with empty CompanyCPTCodes and
     * ScanBatchDTO objects and one sample error line; no patient file is set, so only the layout
     * can be looked at, and popups or validation that read _patientFile cannot be used from it.
     */
    public static void main(final String[] args) throws Exception {
        new SimpleLoggingConfigurator().addConsoleAppender();
        System.setProperty("app.name", "ahs");
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        final ChargeEntryPanel panel = new ChargeEntryPanel(new CompanyCPTCodes(), new ScanBatchDTO());
        panel._errorMessagesPanel.add(new JLabel("blah blah blah blah blah blah blah blah blah blah blah blah blah blah"));
        GuiHelper.createFrame(panel);
        ComponentTreeModelBuilder.addFrameMenus();
    }

    /**
     * The prior procedure field shares the procedure popup but has no document listener, so
     * editing it never changes _currentProcedure or the base units.
     */
    private final TextFieldWithPopup _priorProcedureTF = new TextFieldWithPopup(COLUMNS_PROC);
    private final TextFieldWithPopup _procedureTF = new TextFieldWithPopup(COLUMNS_PROC);
    /**
     * Base units of _currentProcedure, 0 when there is none; shown in _procedureTpfLabel and
     * copied into procedureBaseUnits during validation.
     */
    private int _procedureTpf;
    private final JLabel _procedureTpfLabel = new JLabel("X");
    private final TextFieldWithPopup _asaProcedureTF;
    /**
     * Set by the ASA document listener to the matched ASA procedure's times-performed value, and 0
     * when the ASA text matches nothing; copied into asaProcedureBaseUnits during validation.
     */
    private int _asaProcedureTpf;
    private final JLabel _asaProcedureTpfLabel;
    private final TextFieldWithPopup _transportReasonTF;
    /**
     * Labels and fields for condition codes and transport reason, collected so the constructor can
     * show or hide all of them together from showAmbulanceFields.
     */
    private final List<JComponent> _conditionCodeComponents;
    private final JCheckBox _reuseDiagnosisCB;
    /**
     * Fixed sizes set in the constructor: five condition codes, four diagnoses and four modifiers,
     * matching the numbered CodingCharge properties they are copied to and from index by index.
     */
    private final TextFieldWithPopup _conditionCodeTFs[];
    private final TextFieldWithPopup _diagnosisTFs[];
    private final TextFieldWithPopup _modifierTFs[];
    private final JButton _enterButton;

    /**
     * Procedure looked up from the procedure field's current text, null while the text matches no
     * procedure; ASA lookups, the ASA popup and validateASACode all depend on it.
     */
    private CptProcedure _currentProcedure;
    CompanyCPTCodes _companyCPTCodes;
    private boolean _update;
    private CodingCharge _codingCharge; // Current (potentially being updated) charge
    /**
     * Charge that was shown or applied before the current one, and the source the Reuse checkbox
     * copies from; it stays null until the first charge is replaced.
     */
    private CodingCharge _previousCodingCharge;
    private final JPanel _errorMessagesPanel;
    /**
     * The one selection popup open at a time; every show method closes it before opening a new
     * one, and each selection handler closes and clears it.
     */
    private SelectionPopup<?> _selectionPopup;
    private PatientFile _patientFile;
    /**
     * Receives a charge that passed validation; it starts as a no-op until
     * setChargeEntryPanelListener replaces it.
     */
    private Listener _chargeEntryPanelListener;
    boolean _cptCodeLoadingStarted;

    TextFieldWithPopup _locationTF;

    TextFieldWithPopup _doctorTF;

    TextFieldWithPopup _referralTF;

    JTextField _accessionNumberTF;
    IntegerField _tpfTF;
    JTextField _medicalRecordNumTF;
    /**
     * Batch-level switches read by this panel: which fields are shown, which are mandatory,
     * whether the practice group is checked, and the condition code and transport reason lists.
     */
    final ScanBatchDTO _scanBatchDTO;
    TextFieldDateOnlyChooser _dateOfServiceDC;

    /**
     * Builds the fields, lays them out, wires popups and listeners, then loads a blank
     * CodingCharge. Listeners are attached before setCodingCharge so the blank charge's codes pass
     * through them, and since _codingCharge is still null at that point, _previousCodingCharge
     * starts out null.
     */
    public ChargeEntryPanel(final CompanyCPTCodes companyCPTCodes, final ScanBatchDTO scanBatchDTO) {
        _procedureTpfLabel.setVisible(false);
        _asaProcedureTF = new TextFieldWithPopup(COLUMNS_PROC);
        _asaProcedureTpfLabel = new JLabel("X");
        _asaProcedureTpfLabel.setText("X");
        _asaProcedureTpfLabel.setVisible(false);
        _transportReasonTF = new TextFieldWithPopup(COLUMNS_TRANSPORT_REASON);
        _conditionCodeComponents = ListX.create();
        _reuseDiagnosisCB = new JCheckBox();
        _conditionCodeTFs = new TextFieldWithPopup[5];
        _diagnosisTFs = new TextFieldWithPopup[4];
        _modifierTFs = new TextFieldWithPopup[4];
        _enterButton = new JButton();
        _errorMessagesPanel = new JPanel();
        _chargeEntryPanelListener = new Listener() {
            @SuppressWarnings("synthetic-access")
            public void applyCodingCharge(final CodingCharge codingCharge, final boolean update) {}
        };
        _cptCodeLoadingStarted = false;

        _locationTF = new TextFieldWithPopup(4);

        _doctorTF = new TextFieldWithPopup(5);
        _referralTF = new TextFieldWithPopup(5);

        _accessionNumberTF = new JTextField(20);
        _tpfTF = new IntegerField(3);
        _medicalRecordNumTF = new JTextField(20);
        _dateOfServiceDC = new TextFieldDateOnlyChooser();
        // Only the width of the date chooser is set to 115; its preferred height is kept.
        final Dimension preferredSize = _dateOfServiceDC.getPreferredSize();
        preferredSize.width = 115;
        _dateOfServiceDC.setPreferredSize(preferredSize);

        _companyCPTCodes = companyCPTCodes;
        _scanBatchDTO = scanBatchDTO;

        setBackground(Color.white);
        // The error panel is emptied and given a vertical BoxLayout so each error label sits on
        // its own line below the fields.
        clearErrors();
        _errorMessagesPanel.setOpaque(false);
        _errorMessagesPanel.removeAll();
        _errorMessagesPanel.setLayout(new BoxLayout(_errorMessagesPanel, BoxLayout.Y_AXIS));

        add(new JLabel("DOS"), "right");
        add(_dateOfServiceDC, "");
        // Each component passed to addEnterKeyListener submits the form on Enter; the TPF field
        // and the Reuse checkbox are not given this listener.
        addEnterKeyListener(_dateOfServiceDC);

        add(new JLabel("LOS"), "right, spanx 3");
        add(_locationTF, "left, spanx 2");
        addEnterKeyListener(_locationTF);

        add(new JLabel("Doctor"), "right, spanx 4");
        add(_doctorTF, "");
        addEnterKeyListener(_doctorTF);

        add(new JLabel("Ref Doctor"), "right");
        add(_referralTF, "");
        addEnterKeyListener(_referralTF);

        add(new JLabel("Accession#"), "right, spanx 2");
        add(_accessionNumberTF, "wrap, spanx");
        addEnterKeyListener(_accessionNumberTF);

        add(new JLabel("Proc"), "right");
        add(_procedureTF);
        addEnterKeyListener(_procedureTF);

        add(new JLabel("BU"), "right");
        add(_procedureTpfLabel, "");

        add(new JLabel("ASA"), "right");
        add(_asaProcedureTF, "");
        addEnterKeyListener(_asaProcedureTF);

        add(new JLabel("BU"), "right");
        add(_asaProcedureTpfLabel, "");

        add(new JLabel("Reuse"), "right");
        add(_reuseDiagnosisCB, "");
        _reuseDiagnosisCB.setBackground(Color.white);

        add(new JLabel("Dia"), "right");
        // Each diagnosis field opens the diagnosis popup, which writes the chosen code back into
        // that same field, captured as diaTF.
        for (int i = 0; i < _diagnosisTFs.length; i++) {
            final TextFieldWithPopup diaTF = _diagnosisTFs[i] = new TextFieldWithPopup(COLUMNS_DIA);
            addEnterKeyListener(diaTF);
            add(diaTF, "");
            diaTF.setPopperUpper(new PopperUpper() {
                @SuppressWarnings("synthetic-access")
                public void showPopup(final TextFieldWithPopup popup) {
                    showDiagnosisPopup(diaTF);
                }
            });
        }

        add(new JLabel("Mod"), "right");
        // Modifier fields follow the same pattern as the diagnosis fields, each capturing itself
        // as the target of the modifier popup.
        for (int i = 0; i < _modifierTFs.length; i++) {
            final TextFieldWithPopup modTF = _modifierTFs[i] = new TextFieldWithPopup(COLUMNS_MOD);
            add(modTF, "");
            addEnterKeyListener(modTF);
            modTF.setPopperUpper(new PopperUpper() {
                @SuppressWarnings("synthetic-access")
                public void showPopup(final TextFieldWithPopup popup) {
                    showModifierPopup(modTF);
                }
            });
        }

        add(new JLabel("TPF"), "right");
        add(_tpfTF, "wrap");

        add(new JLabel("Prior Proc"), "right");
        add(_priorProcedureTF, "");
        addEnterKeyListener(_priorProcedureTF);

        // The MRN field is placed only when the batch shows it; otherwise it exists but is never
        // added, and validation skips it.
        if (_scanBatchDTO.showMedicalRecordNum) {
            add(new JLabel("MRN"), "right, spanx 2");
            add(_medicalRecordNumTF, "wrap, spanx");
            addEnterKeyListener(_medicalRecordNumTF);
        }

        // The condition code label and fields go into _conditionCodeComponents so their visibility
        // can be switched as a group at the end of the constructor.
        JLabel label = new JLabel("Condition Code");
        _conditionCodeComponents.add(label);
        add(label, "right, skip 6, span 3");
        for (int i = 0; i < _conditionCodeTFs.length; i++) {
            final TextFieldWithPopup tf = _conditionCodeTFs[i] = new TextFieldWithPopup(COLUMNS_CONDITION_CODE);
            addEnterKeyListener(tf);
            _conditionCodeComponents.add(tf);
            if (i == 0) {
                add(tf, "span 4, split 5");
            } else {
                add(tf, "");
            }

            tf.setPopperUpper(new PopperUpper() {
                @SuppressWarnings("synthetic-access")
                public void showPopup(final TextFieldWithPopup popup) {
                    showConditionCodePopup(tf);
                }
            });
        }
        add(_enterButton, "aligny top, skip 3, spanx, width pref*2, height pref*1.2, spany, wrap");

        // The transport reason label and field join the same group, so they are shown or hidden
        // together with the condition codes.
        label = new JLabel("Transport Reason");
        _conditionCodeComponents.add(label);
        add(label, "right, skip 8, span 3");
        _conditionCodeComponents.add(_transportReasonTF);
        add(_transportReasonTF, "");

        _transportReasonTF.setPopperUpper(new PopperUpper() {
            @SuppressWarnings("synthetic-access")
            public void showPopup(final TextFieldWithPopup popup) {
                showTransportReasonPopup(_transportReasonTF);
            }
        });

        add(_errorMessagesPanel, "newline, spanx 20");

        _enterButton.addActionListener(new ActionListener() {
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(final ActionEvent e) {
                applyEnterButton();
            }
        });

        // Every edit to the procedure text re-runs the lookup, so _currentProcedure and the base
        // units follow the text, and setCurrentProcedure then either fills in or clears the ASA
        // field.
        _procedureTF.getTextField().getDocument().addDocumentListener(new CodingDocumentListener() {
            @Override
            @SuppressWarnings("synthetic-access")
            void validateIt(final String code) {
                setCurrentProcedure(_companyCPTCodes.lookupProcedure(code));
            }
        });
        // The label and base units are reset first, then a count is shown only when the current
        // procedure has the typed ASA code for the date of service. For example, if the current
        // procedure has ASA code A1 worth 5 units, typing A1 shows 5, while an unknown code or a
        // null current procedure leaves the label hidden and the units at 0.
        _asaProcedureTF.getTextField().getDocument().addDocumentListener(new CodingDocumentListener() {
            @Override
            @SuppressWarnings("synthetic-access")
            void validateIt(final String code) {
                _asaProcedureTpfLabel.setText("X");
                _asaProcedureTpfLabel.setVisible(false);
                _asaProcedureTpf = 0;
                if (_currentProcedure != null) {
                    final CptAsaProcedure asaProcedure = _currentProcedure.getAsaProcedure(code, getDateOfService());
                    if (asaProcedure != null) {
                        _asaProcedureTpfLabel.setText("" + asaProcedure.getTimesPerformed());
                        _asaProcedureTpfLabel.setVisible(true);
                        _asaProcedureTpf = asaProcedure.getTimesPerformed();
                    }
                }
            }
        });

        // The referral selector is limited to the location of the patient file's batch; a null
        // result leaves the field unchanged.
        _referralTF.setPopperUpper(new PopperUpper() {
            @SuppressWarnings("synthetic-access")
            public void showPopup(final TextFieldWithPopup popup) {
                final ReferralDTO referralDTO = ReferralSelector.popupSelector(_patientFile.batch.get().location.get(), _referralTF);
                if (referralDTO != null) {
                    _referralTF.setText(referralDTO.id);
                }
            }
        });
        // The doctor popup lists the division's active doctors by id, last and first name, and
        // writes the chosen id into the field.
        _doctorTF.setPopperUpper(new BeanpropsPopperUpper<Doctor>() {
            public List<IPropertyContext> columns() {
                return ListX.create(Doctor.$id, Doctor.$lastName, Doctor.$firstName);
            }

            @SuppressWarnings("synthetic-access")
            public void rowSelected(final Doctor row, final TextFieldWithPopup popup) {
                popup.setText(row.id.get());
            }

            @SuppressWarnings("synthetic-access")
            public List<Doctor> possibleValues() {
                return _patientFile.getCDLEntity().getDivision().getActiveDoctors();
            }
        });
        // The location popup lists the division's active locations by id and name, and writes the
        // chosen id into the field.
        _locationTF.setPopperUpper(new BeanpropsPopperUpper<Location>() {
            public List<IPropertyContext> columns() {
                return ListX.create(Location.$id, Location.$name);
            }

            @SuppressWarnings("synthetic-access")
            public void rowSelected(final Location row, final TextFieldWithPopup popup) {
                popup.setText(row.id.get());
            }

            @SuppressWarnings("synthetic-access")
            public List<Location> possibleValues() {
                return _patientFile.getCDLEntity().getDivision().getActiveLocations();
            }
        });
        _locationTF.setPopperUpper(new BeanpropsPopperUpper<Location>() {
            public List<IPropertyContext> columns() {
                return ListX.create(Location.$id, Location.$name);
            }

            @SuppressWarnings("synthetic-access")
            public void rowSelected(final Location row, final TextFieldWithPopup popup) {
                popup.setText(row.id.get());
            }

            @SuppressWarnings("synthetic-access")
            public List<Location> possibleValues() {
                return _patientFile.getCDLEntity().getDivision().getActiveLocations();
            }
        });

        // The procedure and prior procedure fields share showProcedurePopup, each passing itself
        // as the field to fill.
        _procedureTF.setPopperUpper(new PopperUpper() {
            @SuppressWarnings("synthetic-access")
            public void showPopup(final TextFieldWithPopup popup) {
                showProcedurePopup(popup);
            }
        });
        _priorProcedureTF.setPopperUpper(new PopperUpper() {
            @SuppressWarnings("synthetic-access")
            public void showPopup(final TextFieldWithPopup popup) {
                showProcedurePopup(popup);
            }
        });
        // The ASA popup takes no target because it always fills _asaProcedureTF.
        _asaProcedureTF.setPopperUpper(new PopperUpper() {
            @SuppressWarnings("synthetic-access")
            public void showPopup(final TextFieldWithPopup popup) {
                showAsaProcedurePopup();
            }
        });

        // Checking Reuse copies diagnoses, accession number, transport reason, doctor, condition
        // codes and modifiers from the previous charge. Procedure, location, DOS and referral are
        // not copied, unchecking clears nothing, and nothing happens while there is no previous
        // charge.
        _reuseDiagnosisCB.addActionListener(new ActionListener() {
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(final ActionEvent event) {
                if (_reuseDiagnosisCB.isSelected() && _previousCodingCharge != null) {
                    _diagnosisTFs[0].setText(_previousCodingCharge.diagnosis1Code.get());
                    _diagnosisTFs[1].setText(_previousCodingCharge.diagnosis2Code.get());
                    _diagnosisTFs[2].setText(_previousCodingCharge.diagnosis3Code.get());
                    _diagnosisTFs[3].setText(_previousCodingCharge.diagnosis4Code.get());
                    _accessionNumberTF.setText(_previousCodingCharge.getAccessionNumber());
                    _transportReasonTF.setText(_previousCodingCharge.transportationReason.get());
                    
                    _doctorTF.setText(_previousCodingCharge.doctorId.get());
                    _conditionCodeTFs[0].setText(_previousCodingCharge.conditionCode1.get());
                    _conditionCodeTFs[1].setText(_previousCodingCharge.conditionCode2.get());
                    _conditionCodeTFs[2].setText(_previousCodingCharge.conditionCode3.get());
                    _conditionCodeTFs[3].setText(_previousCodingCharge.conditionCode4.get());
                    _conditionCodeTFs[4].setText(_previousCodingCharge.conditionCode5.get());
                    _modifierTFs[0].setText(_previousCodingCharge.modifier1Code.get());
                    _modifierTFs[1].setText(_previousCodingCharge.modifier2Code.get());
                    _modifierTFs[2].setText(_previousCodingCharge.modifier3Code.get());
                    _modifierTFs[3].setText(_previousCodingCharge.modifier4Code.get());
                    
                }
            }
        });

        // Initial blank charge; because update is false the button reads Enter.
        setCodingCharge(new CodingCharge(true), false);

        hardCodeFocusTraversal();
        
        // This runs last, so the ambulance-only labels and fields start hidden unless the batch
        // asks for them.
        for (final JComponent component : _conditionCodeComponents) {
            component.setVisible(scanBatchDTO.showAmbulanceFields);
        }
    }

    /**
     * Tab order covers only the coding row: procedure, ASA, Reuse, four diagnoses, four modifiers,
     * TPF and Enter, 13 stops in all. For a component outside the list, indexOf gives -1, so
     * "after" returns index 0, the procedure field, while "before" asks for index -2, throws and
     * returns null. "After" the Enter button (index 12) and "before" the procedure field both fall
     * outside the list and return null.
     */
    private void hardCodeFocusTraversal() {
        final List<Component> focusOrder = ListX.create();
        focusOrder.add(_procedureTF.getTextField());
        focusOrder.add(_asaProcedureTF.getTextField());
        focusOrder.add(_reuseDiagnosisCB);
        for (final TextFieldWithPopup popup : _diagnosisTFs) {
            focusOrder.add(popup.getTextField());
        }
        for (final TextFieldWithPopup popup : _modifierTFs) {
            focusOrder.add(popup.getTextField());
        }
        focusOrder.add(_tpfTF.getTextField());
        focusOrder.add(_enterButton);

        // Marking the panel as a focus traversal policy provider makes this policy apply to moves
        // among the panel's descendants.
        setFocusTraversalPolicyProvider(true);
        setFocusTraversalPolicy(new FocusTraversalPolicy() {
            public Component getComponentAfter(final Container container, final Component component) {
                try {
                    return focusOrder.get(focusOrder.indexOf(component) + 1);
                } catch (final Exception e) {
                    return null;
                }
            }

            public Component getComponentBefore(final Container container, final Component component) {
                try {
                    return focusOrder.get(focusOrder.indexOf(component) - 1);
                } catch (final Exception e) {
                    return null;
                }
            }

            public Component getDefaultComponent(final Container container) {
                return focusOrder.get(0);
            }

            public Component getFirstComponent(final Container container) {
                return focusOrder.get(0);
            }

            public Component getLastComponent(final Container container) {
                return focusOrder.get(focusOrder.size() - 1);
            }
        });

    }

    /**
     * Enter pressed on the given component runs applyEnterButton, the same path as clicking the
     * button.
     */
    public final void addEnterKeyListener(final JComponent component) {
        component.addKeyListener(new KeyAdapter() {
            @Override
            @SuppressWarnings("synthetic-access")
            public void keyPressed(final KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    applyEnterButton();
                }
            }
        });
    }

    /**
     * Public entry for loading a charge; it always records the outgoing charge as the previous
     * one.
     */
    public final void setCodingCharge(final CodingCharge codingCharge, final boolean update) {
        setCodingCharge(codingCharge, update, false);
    }

    /**
     * With editing true, _previousCodingCharge would be left as is; in every case the update flag
     * sets the button caption and the charge is copied into the fields.
     */
    private void setCodingCharge(final CodingCharge codingCharge, final boolean update, final boolean editing) {
        if (!editing) {
            _previousCodingCharge = _codingCharge;
        }
        _update = update;
        if (_update) {
            _enterButton.setText("Update");
        } else {
            _enterButton.setText("Enter");
        }
        _codingCharge = codingCharge;
        codingChargeToGui();
    }

    /**
     * The order of steps matters. The date goes first because the procedure and ASA lookups read
     * the date of service. The procedure text goes before the ASA text because the procedure
     * listener calls setCurrentProcedure, which clears or fills the ASA field, and the stored ASA
     * code must overwrite that. A null stored date leaves the chooser as resetForm left it.
     */
    void codingChargeToGui() {
        resetForm();
        final java.sql.Date date = _codingCharge.dateOfService.get();
        if (date != null) {
            _dateOfServiceDC.setValue(new DateOnly(fixDate(date)));
        }
        _priorProcedureTF.setText(_codingCharge.priorProcedureCode.get());
        _procedureTF.setText(_codingCharge.procedureCode.get());
        _asaProcedureTF.setText(_codingCharge.asaProcedureCode.get());
        _diagnosisTFs[0].setText(_codingCharge.diagnosis1Code.get());
        _diagnosisTFs[1].setText(_codingCharge.diagnosis2Code.get());
        _diagnosisTFs[2].setText(_codingCharge.diagnosis3Code.get());
        _diagnosisTFs[3].setText(_codingCharge.diagnosis4Code.get());

        _modifierTFs[0].setText(_codingCharge.modifier1Code.get());
        _modifierTFs[1].setText(_codingCharge.modifier2Code.get());
        _modifierTFs[2].setText(_codingCharge.modifier3Code.get());
        _modifierTFs[3].setText(_codingCharge.modifier4Code.get());

        _conditionCodeTFs[0].setText(_codingCharge.conditionCode1.get());
        _conditionCodeTFs[1].setText(_codingCharge.conditionCode2.get());
        _conditionCodeTFs[2].setText(_codingCharge.conditionCode3.get());
        _conditionCodeTFs[3].setText(_codingCharge.conditionCode4.get());
        _conditionCodeTFs[4].setText(_codingCharge.conditionCode5.get());

        _transportReasonTF.setText(_codingCharge.transportationReason.get());

        _locationTF.setText(_codingCharge.locationId.get());

        _doctorTF.setText(_codingCharge.doctorId.get());

        _referralTF.setText(_codingCharge.referralId.get());

        _accessionNumberTF.setText(_codingCharge.accessionNumber.get());
        _medicalRecordNumTF.setText(_codingCharge.medicalRecordNum.get());
        _tpfTF.setValue(_codingCharge.timesPerformed.get());
    }

    /**
     * After FormHelper runs, the Reuse box, TPF (set to 0), accession number, transport reason and
     * all condition codes are set to empty values here.
     */
    public void resetForm() {
        FormHelper.resetForm(this);
        _reuseDiagnosisCB.setSelected(false);
        _tpfTF.setValue(0);
        _accessionNumberTF.setText("");
        _transportReasonTF.setText("");
        for (final TextFieldWithPopup popup : _conditionCodeTFs) {
            popup.setText("");
        }
    }

    /**
     * Restores batch defaults: DOS from the batch, location from the patient file's entity and
     * doctor from the batch, each set blank when absent. applyEnterButton calls this again after
     * every applied charge.
     */
    public void setPatientFile(final PatientFile patientFile) {
        if (patientFile == null) {
            logger.warn("Setting null patient file on the ChargeEntryPanel");
        }
        _patientFile = patientFile;
        _dateOfServiceDC.setValue(new DateOnly(fixDate(_patientFile.batch.get().dateOfService.get())));

        final Location location = _patientFile.getCDLEntity().getLocation();
        if (location != null) {
            _locationTF.setText(location.id.get());
        } else {
            _locationTF.setText("");
        }

        final Doctor doctor = _patientFile.batch.get().doctor.get();
        if (doctor != null) {
            _doctorTF.setText(doctor.id.get());
        } else {
            _doctorTF.setText("");
        }
    }

    void validateCodingCharge() {
        // The error panel's component count is the success signal applyEnterButton reads after a
        // run that did not throw, so it must be emptied before any check runs.
        clearErrors();
        // Procedure is the only required code, and the checks run in field order so the messages
        // appear in that order. Each check that passes writes its value into _codingCharge, so a
        // failed run still leaves the earlier fields updated in the charge.
        validateCPTCodingField(_procedureTF, null, CptProcedure.class, _codingCharge.procedureCode, true, 5);
        validateCPTCodingField(_priorProcedureTF, "Prior Procedure", CptProcedure.class, _codingCharge.priorProcedureCode, false, 5);
        // This ASA check uses the procedure code just stored in the charge; when the procedure
        // field failed, that code keeps its earlier value.
        if (StringX.isNotBlank(_asaProcedureTF.getText())) {
            final CptProcedure procedure = _companyCPTCodes.lookupProcedure(_codingCharge.procedureCode.get());
            if (procedure != null && procedure.getAsaProcedure(_asaProcedureTF.getText(), getDateOfService()) == null) {
                addError(_asaProcedureTF.getText() + " is not a valid ASA code for procedure " + _procedureTF.getText());
            }
        }
        if (_scanBatchDTO.mandatoryDoctor && StringX.isBlank(_doctorTF.getText())) {
            addError("doctor is required");
        }
        // validateASACode checks against _currentProcedure instead, and it also stores the matched
        // ASA code.
        validateASACode(_asaProcedureTF, _codingCharge.asaProcedureCode);
        // Diagnoses are padded to 8 characters and modifiers to 2 for the lookup only; the stored
        // value is the text as typed.
        validateCPTCodingField(_diagnosisTFs[0], null, CptDiagnosis.class, _codingCharge.diagnosis1Code, false, 8);
        validateCPTCodingField(_diagnosisTFs[1], null, CptDiagnosis.class, _codingCharge.diagnosis2Code, false, 8);
        validateCPTCodingField(_diagnosisTFs[2], null, CptDiagnosis.class, _codingCharge.diagnosis3Code, false, 8);
        validateCPTCodingField(_diagnosisTFs[3], null, CptDiagnosis.class, _codingCharge.diagnosis4Code, false, 8);
        validateCPTCodingField(_modifierTFs[0], null, CptModifier.class, _codingCharge.modifier1Code, false, 2);
        validateCPTCodingField(_modifierTFs[1], null, CptModifier.class, _codingCharge.modifier2Code, false, 2);
        validateCPTCodingField(_modifierTFs[2], null, CptModifier.class, _codingCharge.modifier3Code, false, 2);
        validateCPTCodingField(_modifierTFs[3], null, CptModifier.class, _codingCharge.modifier4Code, false, 2);

        // Base units come from the fields that the listeners maintain, not from a fresh lookup.
        _codingCharge.procedureBaseUnits.set(_procedureTpf);
        _codingCharge.asaProcedureBaseUnits.set(_asaProcedureTpf);
        // DOS must lie between five years ago and today, and it is stored only when it does. For
        // example, with today in June, a DOS in May five years earlier is rejected as too old,
        // while one in July five years earlier is accepted.
        final DateOnly dateOfService = _dateOfServiceDC.getValue();
        if (dateOfService == null) {
            addError("DOS is required");
        } else if (dateOfService.greaterThan(new DateOnly())) {
            addError("DOS cannot be in the future");
        } else if (dateOfService.lessThan(new DateOnly().add(Calendar.YEAR, -5))) {
            addError("DOS cannot be prior to five years in the past");
        } else {
            _codingCharge.dateOfService.set(new java.sql.Date(dateOfService.inMillis()));
        }
        // Doctor and location are matched against the division's full lists and store ids or add
        // errors.
        validateDoctor();
        validateLocationOfService();

        // The practice group check sends the batch id and the untrimmed doctor and location text,
        // even when those fields just failed their own checks or are blank.
        if (_scanBatchDTO.validatePracticeGroup) {
            if (!ClientScanningDao.Impl.get().practiceGroupExists(_patientFile.getBatch().getId(), _doctorTF.getText(), _locationTF.getText())) {
                addError("LOS / Doctor combination is not valid");
            }
        }

        if (_scanBatchDTO.mandatoryAccessionNum && StringX.isBlank(_accessionNumberTF.getText())) {
            addError("Accession# is required");
        }
        // MRN is required only when the batch shows the field; otherwise the charge keeps the MRN
        // it was loaded with.
        if (_scanBatchDTO.showMedicalRecordNum) {
            if (StringX.isBlank(_medicalRecordNumTF.getText())) {
                addError("MRN is required");
            } else {
                _codingCharge.medicalRecordNum.set(_medicalRecordNumTF.getText());
            }
        }
        // These values are copied with no check, so blank or unchecked text is stored as typed.
        _codingCharge.accessionNumber.set(_accessionNumberTF.getText());
        _codingCharge.referralId.set(_referralTF.getText());
        _codingCharge.timesPerformed.set(_tpfTF.getValue());
        _codingCharge.conditionCode1.set(_conditionCodeTFs[0].getText());
        _codingCharge.conditionCode2.set(_conditionCodeTFs[1].getText());
        _codingCharge.conditionCode3.set(_conditionCodeTFs[2].getText());
        _codingCharge.conditionCode4.set(_conditionCodeTFs[3].getText());
        _codingCharge.conditionCode5.set(_conditionCodeTFs[4].getText());
        _codingCharge.transportationReason.set(_transportReasonTF.getText());
        
        GuiHelper.doLayoutHack(getParent());
    }

    /**
     * The trimmed text must equal a doctor id exactly, case included. The full doctors list is
     * searched, whereas the popup offers only active doctors. Blank text stores an empty id
     * instead of adding an error, and mandatoryDoctor is checked separately in
     * validateCodingCharge.
     */
    void validateDoctor() {
        final String doctorText = _doctorTF.getText().trim();
        if (StringX.isNotBlank(doctorText)) {
            for (final Doctor doctor : _patientFile.getCDLEntity().getDivision().doctors.get()) {
                if (doctor.id.get().equals(doctorText)) {
                    _codingCharge.doctorId.set(doctor.id.get());
                    return;
                }
            }
            addError("Doctor " + doctorText + " not found.");
        } else {
            _codingCharge.doctorId.set("");
        }
    }

    /**
     * Same matching as validateDoctor, applied to the division's full location list; blank text
     * stores an empty location id.
     */
    void validateLocationOfService() {
        final String locationText = _locationTF.getText().trim();
        if (StringX.isNotBlank(locationText)) {
            for (final Location location : _patientFile.getCDLEntity().getDivision().locations.get()) {
                if (location.id.get().equals(locationText)) {
                    _codingCharge.locationId.set(location.id.get());
                    return;
                }
            }
            addError("Location " + locationText + " not found.");
        } else {
            _codingCharge.locationId.set("");
        }
    }

    /**
     * Emptying the panel is what lets a later run that adds no labels count as a success.
     */
    final void clearErrors() {
        _errorMessagesPanel.removeAll();
    }

    /**
     * Each error is a red label added to the vertical error panel, and the number of labels is
     * what applyEnterButton tests.
     */
    void addError(final String message) {
        final JLabel jLabel = new JLabel(message);
        jLabel.setBackground(Color.white);
        jLabel.setForeground(Color.RED);
        _errorMessagesPanel.add(jLabel);
    }

    /**
     * With no current procedure this returns without touching toSet, so the charge keeps whatever
     * ASA code it had. A blank field stores an empty code. Otherwise the code must exist for the
     * current procedure on the date of service, and the matched ASA procedure's own code is
     * stored.
     */
    void validateASACode(final TextFieldWithPopup field, final Property<String> toSet) {
        if (_currentProcedure == null) {
            return;
        }
        if (StringX.isBlank(field.getText())) {
            toSet.set("");
        } else {
            final CptAsaProcedure asaProcedure = _currentProcedure.getAsaProcedure(field.getText(), getDateOfService());
            if (asaProcedure == null) {
                addError("ASA Code " + field.getText() + " not found.");
            } else {
                toSet.set(asaProcedure.getCode());
            }
        }
    }

    <T extends CptCode> void validateCPTCodingField(final TextFieldWithPopup field, String displayName, final Class<T> codeType, final Property<String> toSet,
            final boolean required, final int codeLength) {
        // Name used in messages: when none is given, the short class name with a leading Cpt
        // removed, so CptModifier yields Modifier and a message reads "Modifier 5X not found."
        if (displayName == null) {
            displayName = ClassX.getShortName(codeType);
            if (displayName.startsWith("Cpt")) {
                displayName = displayName.substring(3);
            }
        }
        // A blank optional field falls through and stores the blank text; a blank required field
        // adds "<name> must be entered" and stores nothing.
        if (StringX.isBlank(field.getText())) {
            if (required) {
                addError(displayName + " must be entered");
                return;
            }
        } else {
            // The lookup key is the text padded on the right to codeLength, so a three-character
            // diagnosis is looked up as eight characters, but the unpadded text is what gets
            // stored.
            final String code = StringX.padRight(field.getText(), codeLength);
            if (_companyCPTCodes.<T> lookup(codeType, code) == null) {
                addError(displayName + " " + field.getText() + " not found.");
                return;
            }
        }
        toSet.set(field.getText());
    }

    
    private java.util.Date fixDate(final java.sql.Date date) {
        return TimeZoneFixer.fixDate(date);
    }
    
    
    /**
     * Callback for a charge that passed validation; update is true when the charge was loaded
     * through setCodingCharge with update true.
     */
    public interface Listener {
        void applyCodingCharge(CodingCharge codingCharge, boolean update);
    }

    /**
     * Sends all three document events to validateIt with the whole document text upper-cased, so
     * "a1" and "A1" look up the same code. The field text itself is not changed, and
     * validateCodingCharge looks codes up in the case they were typed. Any exception is rethrown
     * wrapped in a RuntimeException.
     */
    abstract class CodingDocumentListener implements DocumentListener {
        public void changedUpdate(final DocumentEvent e) {
            processChange(e);
        }

        public void insertUpdate(final DocumentEvent e) {
            processChange(e);
        }

        public void removeUpdate(final DocumentEvent e) {
            processChange(e);
        }

        abstract void validateIt(String code);

        void processChange(final DocumentEvent e) {
            try {
                final String code = e.getDocument().getText(0, e.getDocument().getLength()).toUpperCase();
                logger.debug("validating code={}", code);
                validateIt(code);
            } catch(final Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    Object[] getCptCodingKey(final String companyID) {
        return new Object[] { _companyCPTCodes.getCompanyCode(), 1 };
    }

    /**
     * There are three outcomes: with no current procedure an information message is shown; a
     * procedure with no ASA codes for the DOS gets a plain message anchored on the ASA field;
     * otherwise a popup lists that procedure's ASA codes for the DOS with code, base units and
     * description.
     */
    void showAsaProcedurePopup() {
        if (_currentProcedure == null) {
            JOptionPane.showMessageDialog(this, "Select a procedure before looking up an asa code", "Message", JOptionPane.INFORMATION_MESSAGE);
        } else if (_currentProcedure.getAsaProcedureCount(getDateOfService()) == 0) {
            final String message = "Procedure " + _currentProcedure.getCode() + " has no asa procedure codes";
            JOptionPane.showMessageDialog(_asaProcedureTF, message, "No asa codes to show", JOptionPane.PLAIN_MESSAGE);
        } else {
            if (_selectionPopup != null) {
                _selectionPopup.close();
                _selectionPopup = null;
            }
            final SelectionPopup<CptAsaProcedure> popup = new SelectionPopup<CptAsaProcedure>("Select Procedure", "asaProcedurePopup", CptAsaProcedure.class);
            _selectionPopup = popup;
            popup.addColumn(new AbstractColumnHandler<CptAsaProcedure>("code", String.class) {
                public Object getColumnValue(final CptAsaProcedure asaProcedure, final int column) {
                    return asaProcedure.getCode();
                }
            });
            popup.addColumn(new AbstractColumnHandler<CptAsaProcedure>("BU", Integer.class) {
                public Object getColumnValue(final CptAsaProcedure asaProcedure, final int column) {
                    return asaProcedure.getTimesPerformed();
                }
            });
            popup.addColumn(new AbstractColumnHandler<CptAsaProcedure>("description", String.class) {
                public Object getColumnValue(final CptAsaProcedure asaProcedure, final int column) {
                    return asaProcedure.getDescription();
                }
            });
            // Choosing a row writes its code into the ASA field, which fires the ASA listener and
            // shows that code's base units.
            popup.setSelectionListener(new BeanListener<CptAsaProcedure>() {
                @SuppressWarnings("synthetic-access")
                public void beanEvent(final CptAsaProcedure bean) {
                    _asaProcedureTF.setText(bean.getCode());
                    _selectionPopup.close();
                    _selectionPopup = null;
                }
            });
            popup.getModel().setRows(_currentProcedure.getAsaProcedureList(getDateOfService()));
            popup.show();
        }
    }

    /**
     * Lists every company procedure, with no filter by date or gender, in a 600 by 500 popup. The
     * chosen code goes into the field that opened the popup, so a pick for the main procedure
     * field also runs setCurrentProcedure through its listener.
     */
    void showProcedurePopup(final TextFieldWithPopup procedureTF) {
        if (_selectionPopup != null) {
            _selectionPopup.close();
            _selectionPopup = null;
        }
        final SelectionPopup<CptProcedure> popup = new SelectionPopup<CptProcedure>("Select Procedure", "procedurePopup", CptProcedure.class);
        _selectionPopup = popup;
        popup.addColumn(new AbstractColumnHandler<CptProcedure>("code", String.class) {
            public Object getColumnValue(final CptProcedure procedure, final int column) {
                return procedure.getCode();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptProcedure>("description", Integer.valueOf(40), String.class) {
            public Object getColumnValue(final CptProcedure procedure, final int column) {
                return procedure.getDescription();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptProcedure>("gender", Integer.valueOf(12), String.class) {
            public Object getColumnValue(final CptProcedure procedure, final int column) {
                return procedure.getGender();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptProcedure>("BU", Integer.class) {
            public Object getColumnValue(final CptProcedure procedure, final int column) {
                return procedure.getTimesPerformed();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptProcedure>("TOS", String.class) {
            public Object getColumnValue(final CptProcedure procedure, final int column) {
                return procedure.getTypeOfService();
            }
        });
        popup.setSelectionListener(new BeanListener<CptProcedure>() {
            @SuppressWarnings("synthetic-access")
            public void beanEvent(final CptProcedure bean) {
                procedureTF.setText(bean.getCode());
                _selectionPopup.close();
                _selectionPopup = null;
            }
        });
        popup.getModel().setRows(_companyCPTCodes.getProcedures());
        popup.setSize(new Size(600, 500));
        popup.show();
    }

    /**
     * Lists all company modifiers by code and description; unlike the other handlers, this one
     * checks _selectionPopup for null before closing it.
     */
    void showModifierPopup(final TextFieldWithPopup modifierTF) {
        if (_selectionPopup != null) {
            _selectionPopup.close();
            _selectionPopup = null;
        }
        final SelectionPopup<CptModifier> popup = new SelectionPopup<CptModifier>("Select Modifier", "modifierPopup", CptModifier.class);
        _selectionPopup = popup;
        popup.addColumn(new AbstractColumnHandler<CptModifier>("code", String.class) {
            public Object getColumnValue(final CptModifier modifier, final int column) {
                return modifier.getCode();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptModifier>("description", Integer.valueOf(40), String.class) {
            public Object getColumnValue(final CptModifier modifier, final int column) {
                return modifier.getDescription();
            }
        });
        popup.setSelectionListener(new BeanListener<CptModifier>() {
            @SuppressWarnings("synthetic-access")
            public void beanEvent(final CptModifier bean) {
                modifierTF.setText(bean.getCode());
                if (_selectionPopup != null) {
                    _selectionPopup.close();
                    _selectionPopup = null;
                }
            }
        });
        popup.getModel().setRows(_companyCPTCodes.getModifiers());
        popup.show();
    }

    /**
     * Shows code, description and gender, with rows limited by their ICD-9 flag according to the
     * date of service.
     */
    void showDiagnosisPopup(final TextFieldWithPopup diagnosisTF) {
        if (_selectionPopup != null) {
            _selectionPopup.close();
            _selectionPopup = null;
        }
        final SelectionPopup<CptDiagnosis> popup = new SelectionPopup<CptDiagnosis>("Select Diagnosis", "diagnosisPopup", CptDiagnosis.class);
        _selectionPopup = popup;
        popup.addColumn(new AbstractColumnHandler<CptDiagnosis>("code", String.class) {
            public Object getColumnValue(final CptDiagnosis diagnosis, final int column) {
                return diagnosis.getCode();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptDiagnosis>("description", Integer.valueOf(40), String.class) {
            public Object getColumnValue(final CptDiagnosis diagnosis, final int column) {
                return diagnosis.getDescription();
            }
        });
        popup.addColumn(new AbstractColumnHandler<CptDiagnosis>("gender", String.class) {
            public Object getColumnValue(final CptDiagnosis diagnosis, final int column) {
                return diagnosis.getGender();
            }
        });
        popup.setSelectionListener(new BeanListener<CptDiagnosis>() {
            @SuppressWarnings("synthetic-access")
            public void beanEvent(final CptDiagnosis bean) {
                diagnosisTF.setText(bean.getCode());
                _selectionPopup.close();
                _selectionPopup = null;
            }
        });
        // Services before this date list only ICD-9 diagnoses, later ones (and a blank DOS) only
        // the others
        final DateOnly year2015 = new DateOnly(2015, Month.October, 1);
        // For example, a DOS a year before the cutoff makes selectICD9 true and lists only entries
        // flagged ICD-9, while a DOS a year after it lists only entries that are not flagged.
        final boolean selectICD9 = getDateOfService() != null && getDateOfService().before(year2015);
        final List<CptDiagnosis> diagnoses = ListX.create();
        for (final CptDiagnosis diagnosis : _companyCPTCodes.getDiagnosis()) {
            if (diagnosis.isIcd9() == selectICD9) {
                diagnoses.add(diagnosis);
            }
        }
        popup.getModel().setRows(diagnoses);
        popup.show();
    }

    /**
     * Condition codes come from the batch's list of code and description pairs.
     */
    void showConditionCodePopup(final TextFieldWithPopup conditionCodeTF) {
        showPairPopup(conditionCodeTF, "Select Condition Code", "conditionCodePopup", _scanBatchDTO.conditionCodes);
    }

    /**
     * Transport reasons come from the batch's own list of pairs, shown in the same pair popup.
     */
    void showTransportReasonPopup(final TextFieldWithPopup transportReasonTF) {
        showPairPopup(transportReasonTF, "Select Transport Reason", "transportReasonPopup", _scanBatchDTO.transportReasons);
    }

    /**
     * Shared popup over code and description pairs: the left value is shown as the code and
     * written into tf, and the right value is the description. Raw SelectionPopup types are used
     * because Pair.class cannot carry the String type arguments.
     */
    void showPairPopup(final TextFieldWithPopup tf, final String name, final String popupName, final List<Pair<String, String>> pairs) {
        if (_selectionPopup != null) {
            _selectionPopup.close();
            _selectionPopup = null;
        }
        final SelectionPopup popup = new SelectionPopup<Pair>(name, popupName, Pair.class);
        _selectionPopup = popup;
        popup.addColumn(new AbstractColumnHandler<Pair<String, String>>("code", String.class) {
            public Object getColumnValue(final Pair<String, String> pair, final int column) {
                return pair.getLeft();
            }
        });
        popup.addColumn(new AbstractColumnHandler<Pair<String, String>>("description", Integer.valueOf(40), String.class) {
            public Object getColumnValue(final Pair<String, String> pair, final int column) {
                return pair.getRight();
            }
        });
        popup.setSelectionListener(new BeanListener<Pair<String, String>>() {
            @SuppressWarnings("synthetic-access")
            public void beanEvent(final Pair<String, String> pair) {
                tf.setText(pair.getLeft());
                _selectionPopup.close();
                _selectionPopup = null;
            }
        });
        popup.getModel().setRows(pairs);
        popup.show();
    }

    /**
     * Replaces the no-op default; until this is called, charges that pass validation are still
     * cleared from the form but reach no one.
     */
    public void setChargeEntryPanelListener(final Listener chargeEntryPanelListener) {
        _chargeEntryPanelListener = chargeEntryPanelListener;
    }

    /**
     * Returns null when the chooser is empty, and the ASA lookups then receive null as the date.
     */
    DateOnly getDateOfService() {
        return _dateOfServiceDC.getValue();
    }

    /**
     * Runs from the procedure listener on every edit. For example, a procedure with 3 base units
     * and exactly one ASA code worth 5 units for the DOS shows 3 and fills the ASA field with that
     * code; with two ASA codes, or one whose units are 0, the ASA field is cleared instead.
     */
    public void setCurrentProcedure(final CptProcedure procedure) {
        _currentProcedure = procedure;
        if (_currentProcedure != null) {
            _procedureTpf = _currentProcedure.getTimesPerformed();
            _procedureTpfLabel.setText("" + _currentProcedure.getTimesPerformed());
            _procedureTpfLabel.setVisible(true);
            logger.debug("setting current procedure to {} asa count = {}", procedure.getCode(), procedure.getAsaProcedureCount(getDateOfService()));
        } else {
            _procedureTpf = 0;
            _procedureTpfLabel.setText("X");
            _procedureTpfLabel.setVisible(false);
            logger.debug("setting current procedure null");
        }
        if (_currentProcedure != null && _currentProcedure.getAsaProcedureCount(getDateOfService()) == 1) {
            final CptAsaProcedure asaProcedure = _currentProcedure.getAsaProcedureList(getDateOfService()).get(0);
            if (asaProcedure.getTimesPerformed() != 0) {
                // Setting the inner text field fires the ASA listener, which shows the code's
                // units and sets _asaProcedureTpf.
                _asaProcedureTF.getTextField().setText(_currentProcedure.getAsaProcedureList(getDateOfService()).get(0).getCode());
                return;
            }
        }
        _asaProcedureTF.setText("");
    }

    /**
     * A RuntimeException from validation is logged with the patient file and shown in a dialog,
     * and the form contents stay in place.
     */
    private void applyEnterButton() {
        try {
            validateCodingCharge();
        } catch(final RuntimeException ex) {
            logger.error("Error occurred on update of {}", _patientFile, ex);
            JOptionPane.showMessageDialog(this, "An unexpected error occurred and this patient file has failed to update.", "Update Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Success means there are no error labels. The charge then becomes the previous one and
        // goes to the listener, and the form restarts: a blank charge (which records the applied
        // one as previous), batch defaults from setPatientFile, the referral that was typed before
        // the reset, and focus on the procedure field.
        if (_errorMessagesPanel.getComponentCount() == 0) {
            _previousCodingCharge = _codingCharge;
            _chargeEntryPanelListener.applyCodingCharge(_codingCharge, _update);
            final String referral = _referralTF.getText();
            resetForm();
            setCodingCharge(new CodingCharge(true), false);
            setPatientFile(_patientFile);
            _referralTF.setText(referral);
            _procedureTF.getTextField().requestFocus();
        }
    }
    
    
}
