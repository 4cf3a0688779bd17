/*
 * Builds a Swing form that copies chosen TIFF files into a coder's batch queue directory, under a
 * name that encodes the import options. Choosing a company loads its divisions in the background,
 * and choosing a division loads its locations and doctors the same way; either load is dropped if
 * the selection has moved on by the time it finishes. Import runs validateForm, builds the encoded
 * name, copies the files, then calls resetForm for the next batch. Lookups go through the current
 * user, fetched once and cached. The private constructor, used by main, skips injection and those
 * lookups so the layout can be viewed alone.
 */
package com.valraria.client.scanning.gui.autoimport;

import com.valraria.client.scanning.ImporterDirectories;
import com.valraria.client.scanning.gui.EntityComboBoxModel;
import com.valraria.client.scanning.gui.IndexOptionEnum;
import com.valraria.corp.BatchType;
import com.valraria.corp.BusinessEntity;
import com.valraria.corp.Company;
import com.valraria.corp.Division;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.User;
import com.valraria.scanning.device.Feeder;
import com.valraria.util.TiffFileFilter;
import com.valraria.util.UserContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.model3.chrono.DateOnly;
import net.model3.collections.ListX;
import net.model3.guice.DependencyInjector;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.newfile.Directory;
import net.model3x.swing.M3Panel;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;
import net.model3x.swing.domviewer.ComponentTreeModelBuilder;

public class ImportBatchPanel {

    static final Log logger = LogHelper.getLog();

    /**
     * Shows the form in a bare frame through the private constructor, with
     * ComponentTreeModelBuilder's frame menus added; closing the frame ends the process.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.add(new ImportBatchPanel().getPanel());
        ComponentTreeModelBuilder.addFrameMenus();

        frame.pack();
        frame.setVisible(true);

    }

    /**
     * There is one model per combo box. The company selection feeds the division load, which in
     * turn feeds the location and doctor loads.
     */
    EntityComboBoxModel<Company> _companyModel = EntityComboBoxModel.create();

    EntityComboBoxModel<Division> _divisionModel = EntityComboBoxModel.create();

    EntityComboBoxModel<Location> _locationModel = EntityComboBoxModel.create();

    EntityComboBoxModel<Doctor> _doctorModel = EntityComboBoxModel.create();

    EntityComboBoxModel<BatchType> _batchTypeModel = EntityComboBoxModel.create();

    EntityComboBoxModel<User> _coderModel = EntityComboBoxModel.create();

    EntityComboBoxModel<Feeder> _feederModel = EntityComboBoxModel.create();

    User _user;

    /**
     * Looked up from UserContext on the first call and kept, so every later lookup in this form
     * uses the same user.
     */
    public User getUser() {
        if (_user == null) {
            _user = UserContext.Impl.get().getUser();
        }
        return _user;
    }

    /**
     * Files from the last approved chooser dialog. resetForm sets this to null, which validateForm
     * treats as no files chosen.
     */
    File[] _selectedFiles;

    M3Panel _panel = new M3Panel("ins 20, wrap 2, fillx", "[][grow]");

    /**
     * Gives the date part of the batch name as six digits, two each for year, month and day, with
     * no separators.
     */
    SimpleDateFormat _fileNameDateFormat = new SimpleDateFormat("yyMMdd");

    /**
     * Filled by DependencyInjector.inject in the public constructor; it gives the root of the
     * coder batch queues.
     */
    @Inject
    ImporterDirectories _importerDirectories;

    /**
     * Set only by the private constructor. It skips every user lookup, so no user context is
     * needed.
     */
    boolean _testOnly = false;

    /**
     * Injection comes first so the directories are ready. initComponents must run before
     * initPartTwo, because initPartTwo sets models on combo boxes that initComponents creates. The
     * users list fills the coder box.
     */
    public ImportBatchPanel(List<User> users) {
        DependencyInjector.inject(this);
        initComponents();
        initPartTwo(users);
        setEnabled(true);
    }

    /**
     * Builds the form with no injection and no users; only main calls it.
     */
    private ImportBatchPanel() {
        _testOnly = true;
        initComponents();
        initPartTwo(null);
        setEnabled(true);
    }

    public JPanel getPanel() {
        return _panel;
    }

    /**
     * Wires the models and listeners, loads companies and batch types for the user, then clears
     * the form. The company listener is added before the first company is selected, so that
     * selection starts a division load.
     */
    private void initPartTwo(List<User> users) {

        // A doctor may be left empty; the import then leaves the doctor id off the batch name.
        _doctorModel.setNullable(true);

        _companyCB.setModel(_companyModel);
        _divisionCB.setModel(_divisionModel);
        _locationOfServiceCB.setModel(_locationModel);
        _doctorCB.setModel(_doctorModel);
        _coderCB.setModel(_coderModel);
        // Coders come from the constructor argument, which is null in view-only mode.
        _coderModel.setItems(users);
        _coderModel.setNullable(false);
        _coderModel.setDefault(null);
        if (!_testOnly) {
            // Only logs the user's business entities; nothing else reads them here.
            for (BusinessEntity businessEntity : getUser().businessEntities) {
                logger.debug("biz entities {}={}", businessEntity.entityId.get(), businessEntity.value.get());
            }
            _companyModel.setItems(getUser().allowedCompanies.get());
        }
        // Changing company empties the divisions and reloads them off the event thread. If no
        // company is chosen or the lookup throws, the division list stays empty. A lookup for a
        // company that is no longer chosen is dropped.
        _companyCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Company company = _companyModel.getSelectedEntity();
                // Old divisions are cleared at once, so a division from the previous company can't
                // stay selected while the new list loads.
                _divisionModel.setItems(null);
                _divisionModel.reset();
                new SwingWorker<Void, Void>() {
                    List<Division> divisions = Collections.emptyList();

                    @Override
                    protected Void doInBackground() throws Exception {
                        try {
                            if (company != null) {
                                // Runs off the event thread. Only done(), which Swing runs on the
                                // event thread, touches the model.
                                divisions = getUser().getAuthorizedDivisions(company);
                            }
                        } catch (Exception ex) {
                            logger.warn(ex);
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        // Compares by identity with the current selection, so results for a
                        // company chosen earlier are discarded.
                        if (company != _companyModel.getSelectedEntity()) {
                            return;
                        }
                        _divisionModel.setItems(divisions);
                        _divisionModel.reset();
                    }

                }.execute();
            }
        });

        // Changing division reloads both locations and active doctors. If no division is chosen or
        // either lookup throws, the lists that were not loaded are set to empty. A lookup for a
        // division that is no longer chosen is dropped.
        _divisionCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Captured on the event thread before the worker starts, so the background lookup
                // and the staleness check use the same division.
                final Division d = _divisionModel.getSelectedEntity();
                new SwingWorker<Void, Void>() {
                    List<Location> losList = Collections.emptyList();

                    List<Doctor> doctors = Collections.emptyList();

                    @Override
                    protected Void doInBackground() throws Exception {
                        try {
                            if (d != null) {
                                losList = getUser().getAuthorizedLocations(d);
                                doctors = d.getActiveDoctors();
                            }
                        } catch (Exception ex) {
                            logger.warn(ex);
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        // Unlike the company listener, the current locations and doctors stay
                        // listed until this point, when both are replaced at once.
                        if (d != _divisionModel.getSelectedEntity()) {
                            return;
                        }
                        _locationModel.setItems(losList);
                        _locationModel.reset();
                        _doctorModel.setItems(doctors);
                        _doctorModel.reset();
                    }

                }.execute();
            }
        });
        // Selecting the first company fires the listener added above and loads its divisions. With
        // no companies, nothing is selected.
        if (_companyModel.getSize() > 0) {
            _companyCB.setSelectedIndex(0);
        }
        _batchType.setModel(_batchTypeModel);
        if (!_testOnly) {
            _batchTypeModel.setItems(getUser().batchTypes.get());
        }

        // The index of the chosen key drives both the feeder box and the code in the batch name,
        // so the key set's order matters; index 1 is the only one that allows a feeder.
        _indexTypeCB.setModel(new DefaultComboBoxModel<String>(IndexOptionEnum.getIdKeySet()));
        // The listener is added after this call, so this preselection fires no event and the
        // feeder box is enabled for it separately below.
        _indexTypeCB.setSelectedIndex(1);
        _indexTypeCB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Any choice other than index 1 clears the feeder selection and locks the box.
                switch (_indexTypeCB.getSelectedIndex()) {
                case 1:
                    _duplexTypeCB.setEnabled(true);
                    break;
                default:
                    _duplexTypeCB.setSelectedIndex(-1);
                    _duplexTypeCB.setEnabled(false);
                }
            }
        });

        // Feeder choices are the enum's values in declaration order, and none is selected at the
        // start.
        _feederModel.setItems(ListX.create(Feeder.values()));
        _duplexTypeCB.setModel(_feederModel);
        _duplexTypeCB.setSelectedIndex(-1);
        _duplexTypeCB.setEnabled(_indexTypeCB.getSelectedIndex() == 1);

        // The date message stays hidden until validateForm shows it.
        _dosMsg.setVisible(false);
        // Leaves the form in the same cleared state that the import button returns it to.
        resetForm();
    }

    /**
     * Empties and hides the five message labels and sets them red, so each validation pass shows
     * only its own errors.
     */
    void resetErrorMessages() {
        JLabel[] labels = { //
        _dosMsg, _locationOfServiceMsg, _batchTypeMsg, _fileMsg, _coderMsg, //
        };

        for (JLabel l : labels) {
            l.setText("");
            l.setVisible(false);
            l.setForeground(Color.RED);
        }
    }

    // CHECKSTYLE:OFF

    /** This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents() {
        // Creates every widget before any is styled or added. These fields stay null until this
        // runs, so nothing may use them earlier.
        _companyLabel = new JLabel();
        _dateLabel = new JLabel();
        _locationOfServiceCB = new JComboBox<Location>();
        _createButton = new JButton();
        _dateOfServiceDC = new TextFieldDateOnlyChooser();
        _doctorCB = new JComboBox<Doctor>();
        _coderCB = new JComboBox<User>();
        _divisionLabel = new JLabel();
        _losLabel = new JLabel();
        _divisionCB = new JComboBox<Division>();
        _companyCB = new JComboBox<Company>();
        _docLabel = new JLabel();
        _dosMsg = new JLabel();
        _coderMsg = new JLabel();
        _coderLabel = new JLabel();
        _batchTypeLabel = new JLabel();
        _batchType = new JComboBox<BatchType>();
        _batchTypeMsg = new JLabel();
        _locationOfServiceMsg = new JLabel();
        _browseButton = new JButton();
        _file = new JLabel();
        _fileMsg = new JLabel();
        _indexTypeCB = new JComboBox<String>();
        _indexTypeLabel = new JLabel();
        _duplexTypeCB = new JComboBox<Feeder>();
        _duplexTypeLabel = new JLabel();

        _panel.setBackground(Color.white);

        _companyLabel.setText("Company");

        _dateLabel.setText("Date of Service");

        _createButton.setText("Import");

        _divisionLabel.setText("Division");

        _losLabel.setText("Location of Service");

        _docLabel.setText("Doctor");

        _dosMsg.setForeground(Color.red);

        _batchTypeLabel.setText("Batch Type");

        _batchTypeMsg.setForeground(Color.red);

        _coderMsg.setForeground(Color.red);

        _coderLabel.setText("Coder");

        _browseButton.setText("Choose File");
        // Both buttons forward to private handlers below, which run on the event thread.
        _browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _browseButtonActionPerformed(e);
            }
        });

        _file.setText("Please choose a file....");

        _fileMsg.setForeground(Color.red);
        _fileMsg.setText("");

        _indexTypeLabel.setText("Indexing");

        _duplexTypeLabel.setText("Duplex Type");

        _createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _createButtonActionPerformed(e);
            }
        });

        // Rows follow the panel's two-column layout: a right-aligned label, then a widget that
        // grows. Message labels and the import button span both columns.
        _panel.add(_companyLabel, "right");
        _panel.add(_companyCB, "growx");

        _panel.add(_divisionLabel, "right");
        _panel.add(_divisionCB, "growx");

        _panel.add(_losLabel, "right");
        _panel.add(_locationOfServiceCB, "growx");

        _panel.add(_locationOfServiceMsg, "span, center");

        _panel.add(_dateLabel, "right");
        _panel.add(_dateOfServiceDC, "growx");

        _panel.add(_docLabel, "right");
        _panel.add(_doctorCB, "growx");

        _panel.add(_dosMsg, "span, center");

        _panel.add(_batchTypeLabel, "right");
        _panel.add(_batchType, "growx");

        _panel.add(_batchTypeMsg, "span, center");

        _panel.add(_coderLabel, "right");
        _panel.add(_coderCB, "growx");

        _panel.add(_coderMsg, "span, center");

        _panel.add(_indexTypeLabel, "right");
        _panel.add(_indexTypeCB, "growx");

        _panel.add(_duplexTypeLabel, "right");
        _panel.add(_duplexTypeCB, "growx");

        _panel.add(_browseButton, "right");
        _panel.add(_file, "growx");

        _panel.add(_fileMsg, "span, center");

        _panel.add(_createButton, "span, center");

    }

    /**
     * Stores the approved selection and shows the file names joined by semicolons. A cancelled
     * dialog leaves the earlier selection and label as they were.
     */
    private void _browseButtonActionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new TiffFileFilter());
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(_panel)) {
            File[] chosenFiles = chooser.getSelectedFiles();

            _selectedFiles = chosenFiles;
            StringBuilder fileName = new StringBuilder();
            for (File file : chosenFiles) {
                // The length is checked before each name is added, so the label can run past 50
                // characters by up to one name. Three 30-character names give 30, then 62, then 62
                // plus ";..." for 66 characters, and the third name is left out.
                if (fileName.length() > 50) {
                    fileName.append(";...");
                    break;
                }
                if (fileName.length() > 0) {
                    fileName.append("; ");
                }
                fileName.append(file.getName());
            }
            _file.setText(fileName.toString());
            _file.repaint();
        }
    }

    /**
     * Builds the batch name from the current time in milliseconds, then "--", the indexing and
     * feeder codes, then the company, division and location ids, the date of service, the batch
     * type id and, if one is chosen, the doctor id, all joined by underscores. With indexing index
     * 2, ids 5, 12 and 40, batch type 3 and doctor 9, it reads
     * <millis>--1_NA_5_12_40_<yyMMdd>_3_9.
     */
    private void _createButtonActionPerformed(ActionEvent e) {
        // Stops with the error labels shown. The date, location, batch type, coder and file reads
        // below rely on validateForm having found them set.
        if (!validateForm()) {
            return;
        }

        StringBuilder encodedOptions = new StringBuilder();

        encodedOptions.append(System.currentTimeMillis()).append("--");

        // Indexing option and feeder are encoded at the start of the batch name
        switch (_indexTypeCB.getSelectedIndex()) {
        case 1:
            // When no feeder is chosen, NA is written, which FileMonitor reads as not duplex.
            Feeder feeder = _feederModel.getSelectedEntity();
            encodedOptions.append("B_").append(feeder != null ? feeder : "NA").append("_");
            break;
        case 2:
            encodedOptions.append("1_NA_");
            break;
        case 3:
            encodedOptions.append("2_NA_");
            break;
        case 4:
            encodedOptions.append("3_NA_");
            break;
        // Index 0, which validateForm picks when nothing is chosen, lands here, as does any index
        // above 4.
        default:
            encodedOptions.append("N_NA_");
        }

        encodedOptions.append(_companyModel.getSelectedEntity().id.get());
        encodedOptions.append("_");
        encodedOptions.append(_divisionModel.getSelectedEntity().id.get());
        encodedOptions.append("_");
        encodedOptions.append(_locationModel.getSelectedEntity().id.get());
        encodedOptions.append("_");
        encodedOptions.append(_fileNameDateFormat.format(_dateOfServiceDC.getValue().asDate()));
        encodedOptions.append("_");
        encodedOptions.append(_batchTypeModel.getSelectedEntity().id.get());
        Doctor doctor = _doctorModel.getSelectedEntity();
        if (doctor != null) {
            encodedOptions.append("_");
            encodedOptions.append(doctor.id.get());
        }
        
        // Each coder has a subdirectory of the batch queue, named by that coder's login name.
        Directory destination = _importerDirectories.createBatchQueue.subDirectory(_coderModel.getSelectedEntity().loginName.get());

        // Several files go into a new directory named by the batch name and are copied as 0, 1, 2
        // and so on, in chooser order. A single file is copied straight into the coder directory
        // under the batch name itself.
        if (_selectedFiles.length > 1) {
            destination = new Directory(destination, encodedOptions.toString());
            destination.makeDirectories();
        }
        int i = 0;
        for (File f : _selectedFiles) {
            String shortName = null;
            if (_selectedFiles.length>1) {
                shortName = (i++) + "";
            } else {
                shortName = encodedOptions.toString();
            }
            new net.model3.newfile.File(f).copyFileTo(new net.model3.newfile.File(destination, shortName));
        }

        // Clears the file list along with the rest of the form, so a second press can't import the
        // same files again until new ones are chosen.
        resetForm();
    }

    /**
     * Turns the main inputs and their labels on or off together, and hides the import button when
     * off. The coder, indexing, feeder and browse controls are not touched.
     */
    public final void setEnabled(boolean isEnabled) {
        _panel.setEnabled(isEnabled);
        _companyCB.setEnabled(isEnabled);
        _divisionCB.setEnabled(isEnabled);
        _locationOfServiceCB.setEnabled(isEnabled);
        _dateOfServiceDC.setEnabled(isEnabled);
        _doctorCB.setEnabled(isEnabled);
        _createButton.setVisible(isEnabled);
        _divisionLabel.setEnabled(isEnabled);
        _losLabel.setEnabled(isEnabled);
        _companyLabel.setEnabled(isEnabled);
        _dateLabel.setEnabled(isEnabled);
        _file.setEnabled(isEnabled);
        _docLabel.setEnabled(isEnabled);
        _batchTypeLabel.setEnabled(isEnabled);
        _batchType.setEnabled(isEnabled);
        _createButton.setEnabled(isEnabled);
        _panel.invalidate();
        _panel.repaint();
    }

    /**
     * Every check runs even after one fails, so all errors show at once. A date of service equal
     * to today passes; only later dates are rejected.
     */
    public boolean validateForm() {
        resetErrorMessages();
        boolean isValidForm = true;
        DateOnly dos = _dateOfServiceDC.getValue();
        if (dos == null) {
            _dosMsg.setText("Date of service must be entered");
            _dosMsg.setVisible(true);
            isValidForm = false;
        } else {
            if (dos.greaterThan(new DateOnly())) {
                _dosMsg.setText("Date of service cannot be in the future");
                _dosMsg.setVisible(true);
                isValidForm = false;
            }
        }

        if (_batchTypeModel.getSelectedEntity() == null) {
            isValidForm = false;
            _batchTypeMsg.setText("Batch type must be entered");
            _batchTypeMsg.setVisible(true);
        }

        if (_coderModel.getSelectedEntity() == null) {
            isValidForm = false;
            _coderMsg.setText("Coder must be entered");
            _coderMsg.setVisible(true);
        }

        if (_locationModel.getSelectedEntity() == null) {
            isValidForm = false;
            _locationOfServiceMsg.setText("Company/Division/Location of Service must be entered");
            _locationOfServiceMsg.setVisible(true);
        }

        if (_selectedFiles == null || _selectedFiles.length == 0) {
            isValidForm = false;
            _fileMsg.setText("File(s) must be selected");
            _fileMsg.setVisible(true);
        }
        
        // When the form is valid and no indexing is chosen, index 0 is selected. That fires the
        // indexing listener, which locks the feeder box, and the import then writes the N_NA_
        // code.
        if (isValidForm) {
            if (_indexTypeCB.getSelectedIndex()<0) {
                _indexTypeCB.setSelectedIndex(0);
            }
        }
        return isValidForm;
    }

    /**
     * Clears the selections, the date, the file label and the file list, so validateForm fails
     * until new files are chosen. The file label becomes empty rather than showing its starting
     * prompt.
     */
    public void resetForm() {
        resetErrorMessages();
        _companyModel.reset();
        _divisionModel.reset();
        _locationModel.reset();
        _dateOfServiceDC.setValue(null);
        _doctorModel.reset();
        _batchType.setSelectedItem(null);
        _coderModel.setSelectedItem(null);
        _file.setText("");
        _selectedFiles = null;
    }

    /**
     * These combo box fields are raw types; their typed models are set in initPartTwo.
     */
    private JComboBox _batchType;

    private JLabel _batchTypeMsg;

    private JButton _browseButton;

    private JComboBox _companyCB;

    private JButton _createButton;

    private TextFieldDateOnlyChooser _dateOfServiceDC;

    private JComboBox _divisionCB;

    private JComboBox _doctorCB;

    private JLabel _dosMsg;

    private JLabel _file;

    private JLabel _fileMsg;

    private JComboBox _locationOfServiceCB;

    private JLabel _locationOfServiceMsg;

    private JLabel _divisionLabel;

    private JLabel _losLabel;

    private JLabel _companyLabel;

    private JLabel _dateLabel;

    private JLabel _docLabel;

    private JLabel _batchTypeLabel;

    private JLabel _coderLabel;

    private JLabel _coderMsg;

    private JComboBox _coderCB;

    private JLabel _indexTypeLabel;

    private JComboBox _indexTypeCB;

    private JLabel _duplexTypeLabel;

    private JComboBox _duplexTypeCB;

    // CHECKSTYLE:ON

}
