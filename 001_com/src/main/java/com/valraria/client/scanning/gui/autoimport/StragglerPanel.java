/*
 * Builds a Swing form that imports a single straggler image into an existing patient file. The
 * user enters a batch number and a patient file number and picks an image source, feeder and paper
 * size. Pressing the button validates the form: the patient file must exist, the user must have
 * access to it, and it must belong to the entered batch. The import then runs in the background
 * and the form is cleared. The source list holds the ScannerManager's scanners plus TIFF and PDF
 * file choosers, and the feeder and paper choices are applied to the chosen source just before
 * import.
 */
package com.valraria.client.scanning.gui.autoimport;

import com.valraria.client.scanning.ImageSource;
import com.valraria.client.scanning.ImportProcessor;
import com.valraria.client.scanning.JTwainImageSource;
import com.valraria.client.scanning.PatientFileImportProcessor;
import com.valraria.client.scanning.PdfChooserImageSource;
import com.valraria.client.scanning.ScannedImageSource;
import com.valraria.client.scanning.ScannerManager;
import com.valraria.client.scanning.TiffChooserImageSource;
import com.valraria.client.scanning.gui.EntityComboBoxModel;
import com.valraria.corp.BusinessEntity;
import com.valraria.corp.PatientFile;
import com.valraria.corp.User;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.DaoBackgroundExecutor;
import com.valraria.scanning.device.Feeder;
import com.valraria.scanning.device.PaperSize;
import com.valraria.util.UserContext;

import java.awt.Color;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.model3.collections.ListX;
import net.model3.guice.DependencyInjector;
import net.model3.lang.StringX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3x.swing.HStringProvider;
import net.model3x.swing.M3Panel;
import net.model3x.swing.domviewer.ComponentTreeModelBuilder;

public class StragglerPanel {

	/**
	 * Shows the form alone in a frame through the testing constructor, so no user context is
	 * needed.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(new StragglerPanel(true).getPanel());
		ComponentTreeModelBuilder.addFrameMenus();
		f.pack();
		f.setVisible(true);
	}

	private final static Log logger = LogHelper.getLog();
	
	private static final long serialVersionUID = 3010442489231765353L;
	private User _user;
	private M3Panel _panel = new M3Panel("ins 20, wrap 2, fillx", "[][grow]");
	private final ScannerManager _jtwainManager = DependencyInjector.getInstance(ScannerManager.class);
	/**
	 * Built in initComponents rather than here because its entries come from the injected scanner
	 * manager; initPartTwo then installs it in the scanner combo box.
	 */
	private EntityComboBoxModel<ImageSource> _scannerModel;
	private final EntityComboBoxModel<Feeder> _feederModel = new EntityComboBoxModel<Feeder>(Feeder.values());
	private final EntityComboBoxModel<PaperSize> _paperSizeModel = new EntityComboBoxModel<PaperSize>(PaperSize.values());
	private final ClientScanningDao _dao = DependencyInjector.getInstance(ClientScanningDao.class);
	/**
	 * Set only by the private constructor; when true, initPartTwo skips the user lookup.
	 */
	private boolean _testing = false;

	/**
	 * Creates new form StragglerPanel
	 */
	public StragglerPanel() {
		initComponents();
		initPartTwo();
	}

	/**
	 * The flag argument is ignored; calling this constructor at all selects testing mode.
	 */
	private StragglerPanel(boolean x) {
		_testing = true;
		initComponents();
		initPartTwo();
	}

	/**
	 * Fetches the user from UserContext on the first call and caches it, so later calls return the
	 * same object.
	 */
	public User getUser() {
		if (_user == null) {
			_user = UserContext.Impl.get().getUser();
		}
		return _user;
	}

	public JPanel getPanel() {
		return _panel;
	}

	/**
	 * Must run after initComponents, which creates the combo boxes and the scanner model wired
	 * here. It ends with resetForm, which also clears the placeholder text on the message labels.
	 */
	private void initPartTwo() {
		_scannerCB.setModel(_scannerModel);
		_feederCB.setModel(_feederModel);
		_paperSizeCB.setModel(_paperSizeModel);
		// default selections
		_paperSizeModel.setSelectedEntity(PaperSize.Letter);
		_feederModel.setSelectedEntity(Feeder.Simplex);

		// Logs the user's business entities; skipped in testing mode so the form can open without
		// a user context.
		if (!_testing) {
			for (final BusinessEntity e : getUser().businessEntities) {
				logger.debug("biz entities {}={}", e.entityId.get(), e.value.get());
			}
		}
		_createButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				_createButtonActionPerformed(evt);
			}
		});
		resetForm();
	}

	/**
	 * Blanks and hides both message labels and restores their red color, so each validation starts
	 * with no stale messages.
	 */
	void resetErrorMessages() {
		final JLabel[] arr = {_patientFileMsg,_scannerMsg};
		for (JLabel jl : arr) {
			jl.setText("");
			jl.setVisible(false);
			jl.setForeground(Color.RED);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		_batchLabel = new JLabel();
		_feederLabel = new JLabel();
		_paperLabel = new JLabel();
		_scannerLabel = new JLabel();
		_createButton = new JButton();
		_patientLabel = new JLabel();
		_feederCB = new JComboBox();
		_paperSizeCB = new JComboBox();
		_batchNumber = new JTextField();
		_patientFileNumber = new JTextField();
		_patientFileMsg = new JLabel();
		_scannerMsg = new JLabel();
		_scannerCB = new JComboBox();

		// The TIFF and PDF chooser sources always follow the detected scanners, so the list is
		// never empty even when no scanner is found.
		List<ImageSource> li = ListX.create();
		li.addAll(_jtwainManager.getAllScanners());
		li.add(new TiffChooserImageSource());
		li.add(new PdfChooserImageSource());
		_scannerModel = new EntityComboBoxModel<ImageSource>(li);
		// Sets the text shown for each source in the combo box: fixed labels for the two file
		// choosers, the device name for TWAIN scanners and toString for anything else.
		_scannerModel.setConverter(new HStringProvider.HStringAdapter<ImageSource>(null) {
			@Override
			public String valueToString(ImageSource dev) {
				if (dev instanceof TiffChooserImageSource) {
					return "TIFF File Scanner";
				} else if (dev instanceof PdfChooserImageSource) {
					return "PDF File Scanner";
				} else if (dev instanceof JTwainImageSource) {
					final JTwainImageSource device = (JTwainImageSource) dev;
					return device.getName();
				} else {
					return dev.toString();
				}
			}
		});

		_panel.setBackground(new java.awt.Color(255, 255, 255));

		_batchLabel.setText("Batch Number");

		_createButton.setText("Import Straggler");

		_patientLabel.setText("Patient File Number");

		_patientFileNumber.setText("");

		_patientFileMsg.setForeground(Color.red);
		// Placeholder text; resetForm, run at the end of initPartTwo, blanks and hides it.
		_patientFileMsg.setText("jLabel5");

		_scannerLabel.setText("Scanner");

		_feederLabel.setText("Document Feeder");

		_paperLabel.setText("Paper Size");

		_panel.add(_batchLabel, "right");
		_panel.add(_batchNumber, "growx");
		_panel.add(_patientLabel, "right");
		_panel.add(_patientFileNumber, "growx");
		_panel.add(_patientFileMsg, "span, center");
		_panel.add(_scannerLabel, "right");
		_panel.add(_scannerCB, "growx");
		_panel.add(_feederLabel, "right");
		_panel.add(_feederCB, "growx");
		_panel.add(_paperLabel, "right");
		_panel.add(_paperSizeCB, "growx");
		_panel.add(_scannerMsg, "span, center");
		_panel.add(new JLabel(), "span");
		_panel.add(_createButton, "span, center");

	}

	/**
	 * On a validation failure the fields stay as typed so the user can correct them. On success
	 * the import is started and the fields are cleared at once, without waiting for the import to
	 * finish.
	 */
	private void _createButtonActionPerformed(java.awt.event.ActionEvent evt) {
		final PatientFile pf = validateForm();
		if (pf == null) {
			return;
		}
		performScan(false, pf);
		resetForm();
	}

	/**
	 * The source, feeder and paper size are read from the models inside the background task when
	 * it runs, not at the moment the button is pressed.
	 */
	void performScan(final boolean showOptionsDialog, final PatientFile patientFile) {
		_createButton.setEnabled(false);
		_createButton.setText("Scan in process...");
		DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
			@Override
			public void run() {
				try {
					ImageSource s = _scannerModel.getSelectedEntity();
					if (s instanceof TiffChooserImageSource) {
						// A TIFF chooser only gets a duplex flag, set when the Duplex feeder is
						// chosen; paper size and the options-dialog flag are not applied to it.
						decorateTiffChooserMethodIsDeprecated((TiffChooserImageSource) s);
					} else if (s instanceof ScannedImageSource) {
						decorate((ScannedImageSource) s);
					}
					ImportProcessor.ListenerAdapter l = new ImportProcessor.ListenerAdapter() {
						@Override
						public void error() {
							JOptionPane.showConfirmDialog(_panel, "An error occurred while importing the image.");
						}
					};
					ImportProcessor ip = new PatientFileImportProcessor(DependencyInjector.get(), patientFile, s, l);
					ip.process();
				} catch (Exception e) {
					// The failure is logged and rethrown to the executor; the finally block still
					// restores the button.
					logger.error(e);
					throw new RuntimeException(e);
				} finally {
					// The button is restored through invokeLater so the Swing change runs on the
					// event dispatch thread, whether the import succeeded or failed.
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							_createButton.setEnabled(true);
							_createButton.setText("Import Straggler");
						}			
					});
				}
			}
			private void decorateTiffChooserMethodIsDeprecated(TiffChooserImageSource s) {
				s.setDuplex(Feeder.Duplex.equals(_feederModel.getSelectedEntity()));
			}

			private void decorate(ScannedImageSource source) {
				source.setFeeder(_feederModel.getSelectedEntity());
				source.setPaperSize(_paperSizeModel.getSelectedEntity());
				source.setShowOptionsDialog(showOptionsDialog);
			}
		});
	}

	/**
	 * Returns the patient file only when every check passes; otherwise it returns null and shows
	 * messages. All format checks run, but later ones overwrite earlier text in the patient file
	 * label, so a blank batch number hides a bad file number.
	 */
	public PatientFile validateForm() {
		resetErrorMessages();
		boolean pass = true;
		Long patientFileId = null;
		PatientFile pf = null;
		if (StringX.isBlank(_patientFileNumber.getText())) {
			_patientFileMsg.setText("Must enter a Patient File Number");
			_patientFileMsg.setVisible(true);
			pass = false;
		}
		// Runs even when the field is blank, so a blank entry also fails parsing and shows the
		// not-a-valid-Number text unless the batch check overwrites it.
		try {
			patientFileId = Long.valueOf(_patientFileNumber.getText());
		} catch (Exception x) {
			_patientFileMsg.setText("Patient File is not a valid Number");
			_patientFileMsg.setVisible(true);
			pass = false;
		}
		if (StringX.isBlank(_batchNumber.getText())) {
			_patientFileMsg.setText("Must enter a Batch Number");
			_patientFileMsg.setVisible(true);
			pass = false;
		}
		if (_scannerModel.getSelectedEntity() == null) {
			_scannerMsg.setText("Please select a scanner");
			_scannerMsg.setVisible(true);
			pass = false;
		}

		if (pass) {
			// Reached only with a parsed id; null from the DAO is treated as no such file and
			// false as no access.
			Boolean b = _dao.validateUserToObject(PatientFile.class, patientFileId);
			if (b == null) {
				_patientFileMsg.setText("Invalid Patient File Number");
				_patientFileMsg.setVisible(true);
				pass = false;
			} else if (!b) {
				_patientFileMsg.setText("User is not authorized to this Patient File");
				_patientFileMsg.setVisible(true);
				pass = false;
			}
		}

		if (pass) {
			pf = PatientFile.fetchByPk(patientFileId);
			Long scanBatchId = pf.getBatch().getId();
			String scanBatchString = scanBatchId.toString();
			// Compares the text exactly: for batch id 42, typing 42 passes, but 042 or 42 followed
			// by a space fails.
			if (!scanBatchString.equals(_batchNumber.getText())) {
				_patientFileMsg.setText("Scan Batch and Patient File do not match");
				_patientFileMsg.setVisible(true);
				pass = false;
			}
			if (!pass) {
				pf = null;
			}
		}
		return pf;
	}

	public void resetForm() {
		resetErrorMessages();
		_batchNumber.setText("");
		_patientFileNumber.setText("");
	}

	// Variables declaration
	private JButton _createButton;
	private JLabel _patientLabel;
	private JLabel _batchLabel;
	private JTextField _batchNumber;
	private JTextField _patientFileNumber;
	private JLabel _patientFileMsg;
	private JLabel _scannerMsg;
	private JComboBox _scannerCB;
	private JLabel	_scannerLabel;
	private JComboBox	_paperSizeCB;
	private JLabel	_paperLabel;
	private JComboBox	_feederCB;
	private JLabel	_feederLabel;
	// End of variables declaration
}
