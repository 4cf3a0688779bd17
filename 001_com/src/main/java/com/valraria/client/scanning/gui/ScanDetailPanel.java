/*
 * Builds the Swing screen for scanning pages into one ScanBatch. Header controls pick the image
 * source, feeder, paper size and indexing option, hold the expected page and patient file counts
 * and the date, and show routing details; a ThumbnailStrip below shows the batch's images. The
 * scan buttons call performScan, which sets up the selected source on a background thread and
 * hands it to an ImportProcessor; the processor's listener callbacks add thumbnails and re-enable
 * the buttons on the Swing thread. Cancel and Finished share one handler: validateScan (Finished
 * only), optional cleanup of the conversion directory, finishBatch through ScanningDao in the
 * background, then Listener.closing. Routing data is loaded by updateRuleInfo only for newly
 * created batches other than ScanBatch.Meta, and validateScan reads the rule manager stored there.
 */
package com.valraria.client.scanning.gui;

import com.valraria.client.scanning.ImageIndexer;
import com.valraria.client.scanning.ImageSource;
import com.valraria.client.scanning.ImportProcessor;
import com.valraria.client.scanning.ImportProcessorImpl;
import com.valraria.client.scanning.JTwainImageSource;
import com.valraria.client.scanning.PdfChooserImageSource;
import com.valraria.client.scanning.RescanImportProcessor;
import com.valraria.client.scanning.ScannedImageSource;
import com.valraria.client.scanning.ScannerManager;
import com.valraria.client.scanning.TiffChooserImageSource;
import com.valraria.core.util.DeployEdgeProperties;
import com.valraria.corp.DocumentType;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.User;
import com.valraria.corp.rules.Rule;
import com.valraria.corp.rules.RuleManager;
import com.valraria.corp.rules.RuleSet;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.DaoBackgroundExecutor;
import com.valraria.scanning.dao.ScanningDao;
import com.valraria.scanning.device.Feeder;
import com.valraria.scanning.device.PaperSize;
import com.valraria.util.PrintingService;
import com.valraria.util.UserContext;
import com.valraria.util.guice.Directories;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.java.dev.properties.util.BeanComparator;
import net.model3.chrono.DateOnly;
import net.model3.collections.ListX;
import net.model3.collections.SetX;
import net.model3.guice.DependencyInjector;
import net.model3.lang.StringX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.newfile.Directory;
import net.model3x.swing.HStringProvider;
import net.model3x.swing.M3Panel;
import net.model3x.swing.datechooser.TextFieldDateOnlyChooser;
import net.model3x.swing.domviewer.ComponentTreeModelBuilder;

/**
 * Not a Swing component itself: callers embed the panel returned by getMainPanel, and the fields
 * below hold the controls and models that the listeners share.
 */
public class ScanDetailPanel {

    private static final long serialVersionUID = 860682280559347721L;

    /**
     * Standalone launcher that shows the screen in a frame for the ScanBatch.Meta object, with a
     * usable scanner, no index option and no correspondence info, and adds the component-tree
     * menus after packing.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new ScanDetailPanel(ScanBatch.Meta, true, true, null, null)
                .getMainPanel());
        frame.pack();
        ComponentTreeModelBuilder.addFrameMenus();
        frame.setVisible(true);
    }

    private static final Log logger = LogHelper.getLog(ScanDetailPanel.class);

    /**
     * Each instance takes these services from the injector when it is built; the properties decide
     * whether the conversion directory from Directories is deleted when the screen closes.
     */
    DeployEdgeProperties _deployEdgeProperties = DependencyInjector
            .getInstance(DeployEdgeProperties.class);
    Directories _directories = DependencyInjector
            .getInstance(Directories.class);
    /**
     * Supplies the scanner devices that getScannerOptions lists ahead of the file chooser sources.
     */
    ScannerManager _jtwainManager = DependencyInjector
            .getInstance(ScannerManager.class);
    /**
     * Assigned in initComponents; its items are replaced whenever the indexing selection changes.
     */
    EntityComboBoxModel<ImageSource> _scannerModel;
    final EntityComboBoxModel<Feeder> _feederModel 
        = new EntityComboBoxModel<Feeder>(Feeder.values());
    final EntityComboBoxModel<PaperSize> _paperSizeModel 
        = new EntityComboBoxModel<PaperSize>(PaperSize.values());
    /**
     * Filled by updateRuleInfo with the users allowed for the next stage; finishBatch sends its
     * selection to the DAO.
     */
    final EntityComboBoxModel<User> _nextUserModel 
        = new EntityComboBoxModel<User>();
    final ThumbnailStrip<ScannedImage> _thumbnailStrip = new ThumbnailStrip<ScannedImage>();
    final ScanBatch _scanBatch;
    final CorrespondenceScanningInfo _correspondenceScanningInfo;
    /**
     * Cleared only by disableScanning; while false, the Cancel/Finished handler skips validation
     * and finishBatch but still notifies the listener.
     */
    boolean _scanningEnabled = true;
    /**
     * Decides the Cancel/Close label, whether routing info is loaded, whether a next user is
     * required, and is passed on to finishScanBatch.
     */
    boolean _newlyCreatedBatch = false;
    private JLabel _numberOfPatientFilesTag;
    private JLabel _paperSizeTag;
    /**
     * Set only by updateRuleInfo; validateScan relies on it for newly created batches.
     */
    private RuleManager _ruleManager;
    /**
     * No-op default, so the close handler can call closing even when setListener was never called.
     */
    Listener _listener = new Listener() {
        public void closing(boolean withoutSaving) {
        }
    };

    M3Panel _mainPanel;
    M3Panel _headerPanel;
    JLabel _numberOfPatientFilesMsg;
    JButton _cancelButton;
    TextFieldDateOnlyChooser _dateOfServiceDC;
    JComboBox _feederCB;
    JButton _finishedButton;
    JLabel _losLabel;
    JLabel _numberOfPagesMsg = new JLabel();
    IntegerField _numberOfPagesTF;
    IntegerField _numberOfPatientFilesTF;
    JComboBox _paperSizeCB;
    JButton _printBatchButton;
    JLabel _waitingLabel;
    JButton _scanButton;
    JTextField _scanControlNumberLabel;
    JButton _scanWithOptionsButton;
    JComboBox _scannerCB;
    JScrollPane _scrollPane;
    JComboBox _views;
    JComboBox _indexingCB;
    JLabel _nextStageLabel;
    JLabel _nextStageTag;
    JComboBox _nextUserCB;
    JLabel _nextUserTag;
    JLabel _codingRequiredLabel;
    JLabel _codingRequiredTag;
    JLabel _scanControlNumberTag;
    JLabel _scannerTag;
    JLabel _viewsTag;
    JLabel _dateOfServiceTag;
    JLabel _feederTag;
    JLabel _indexingTag;
    JLabel _losTag;
    JLabel _numberOfPagesTag;

    /**
     * Delegates with scanning enabled, then preselects the indexing entry by the option's id;
     * indexOption must be non-null because getId is called on it.
     */
    public ScanDetailPanel(ScanBatch scanBatch, boolean freshlyCreated,
            IndexOptionEnum indexOption, CorrespondenceScanningInfo correspondenceInfo) {
        this(scanBatch, freshlyCreated, true, indexOption, correspondenceInfo);
        _indexingCB.setSelectedItem(indexOption.getId());
    }

    /**
     * Stores the batch and flags before initComponents, because building the components reads
     * _newlyCreatedBatch and _correspondenceScanningInfo.
     */
    public ScanDetailPanel(ScanBatch scanBatch, boolean freshlyCreated,
            boolean viableScanner, IndexOptionEnum indexOption, CorrespondenceScanningInfo correspondenceInfo) {
        _scanBatch = scanBatch;
        _newlyCreatedBatch = freshlyCreated;
        _correspondenceScanningInfo = correspondenceInfo;
        initComponents();
        // disableScanning removes components, so it can only run after initComponents has created
        // and added them.
        if (!viableScanner) {
            disableScanning();
        }
        // Each patient file is asked to schedule its image downloads, after the strip has already
        // been given the batch's visible images.
        logger.debug("prefetch images for scan batch {}", _scanBatch.id.get());
        for (Iterator<PatientFile> iterator = scanBatch.patientFiles.iterator(); iterator
                .hasNext();) {
            iterator.next().scheduleImageDownloading();
        }
    }

    /**
     * @param includePdf
     *            should the PDF file selector be listed in options?
     */
    public List<ImageSource> getScannerOptions(boolean includePdf) {
        // Order matters because callers select index 0: TWAIN scanners come first, then the TIFF
        // chooser, then the PDF chooser when asked. With two scanners and includePdf true the list
        // has four entries and the first scanner is the default.
        List<ImageSource> options = ListX.create();
        options.addAll(_jtwainManager.getAllScanners());
        options.add(new TiffChooserImageSource());

        // add PDF chooser source if requested
        if (includePdf) {
            options.add(new PdfChooserImageSource());
        }
        return options;
    }

    /**
     * PDF is offered only when there is no correspondence info and an index option id is given:
     * with null info and a non-null id the flag is true; with any correspondence info it is false.
     */
    public List<ImageSource> getScannerOptions(String indexOptStringID) {
        return getScannerOptions(_correspondenceScanningInfo == null && indexOptStringID != null);
    }

    /**
     * Lays out the header grid row by row with layout constraint strings, then wires models,
     * listeners and the starting values taken from the batch.
     */
    private void initComponents() {
        _mainPanel = new M3Panel("fill, ins 10");
        _mainPanel.setBackground(Color.white);

        _headerPanel = new M3Panel("ins 10");
        // Three label/control column pairs, with 25-pixel gaps between the pairs.
        _headerPanel.setColumnConstraints("[][]25[][]25[][]");
        _headerPanel.setBackground(Color.white);
        _mainPanel.add(_headerPanel, "growx, north");

        // /////////////////////////
        // Controls for the first row...
        _scannerCB = new JComboBox();
        // Fixed 160-pixel width at the combo's own preferred height; the feeder and paper size
        // combos reuse this height so the rows line up.
        _scannerCB.setPreferredSize(new Dimension(160, _scannerCB
                .getPreferredSize().height));
        _scannerTag = new JLabel("Scanner:");
        _headerPanel.add(_scannerTag, "right");
        _headerPanel.add(_scannerCB);

        _numberOfPagesTF = new IntegerField(10);
        _numberOfPagesTag = new JLabel("Number of Pages:");
        _headerPanel.add(_numberOfPagesTag, "right");
        _headerPanel.add(_numberOfPagesTF);

        _scanControlNumberLabel = new JTextField();
        _scanControlNumberLabel.setEditable(false);
        _scanControlNumberLabel.setBorder(null);
        _scanControlNumberLabel.setBackground(Color.white);
        _scanControlNumberTag = new JLabel("Scan Batch:");
        _headerPanel.add(_scanControlNumberTag, "right");
        _headerPanel.add(_scanControlNumberLabel);

        _numberOfPagesMsg = new JLabel();
        // The label lands in column 3, under the page count field: "skip 3" passes over the
        // scanner tag, scanner combo and page tag cells of the new row.
        _headerPanel.add(_numberOfPagesMsg, "newline, skip 3");

        // /////////////////////////
        // Controls for the second row...
        _feederCB = new JComboBox();
        _feederCB.setPreferredSize(new Dimension(160, _scannerCB
                .getPreferredSize().height));
        _feederTag = new JLabel("Document Feeder:");
        _headerPanel.add(_feederTag, "newline, right");
        _headerPanel.add(_feederCB);

        _indexingCB = new JComboBox();
        // Items are the option id strings; performScan maps the selected string back to an
        // IndexOptionEnum.
        _indexingCB.setModel(new DefaultComboBoxModel<String>(IndexOptionEnum.getIdKeySet()));
        _indexingTag = new JLabel("Indexing:");
        _headerPanel.add(_indexingTag, "right");
        _headerPanel.add(_indexingCB);

        _codingRequiredTag = new JLabel("Coding Required:");
        _codingRequiredLabel = new JLabel();
        _headerPanel.add(_codingRequiredTag, "right");
        _headerPanel.add(_codingRequiredLabel);

        // /////////////////////////
        // Controls for the third row...
        _paperSizeCB = new JComboBox();
        _paperSizeCB.setPreferredSize(new Dimension(160, _scannerCB
                .getPreferredSize().height));
        _paperSizeTag = new JLabel("Paper Size:");
        _headerPanel.add(_paperSizeTag, "newline,right");
        _headerPanel.add(_paperSizeCB);

        _numberOfPatientFilesTF = new IntegerField(10);
        _numberOfPatientFilesTag = new JLabel("Number of Patient Files:");
        _headerPanel.add(_numberOfPatientFilesTag, "right");
        _headerPanel.add(_numberOfPatientFilesTF);

        _nextStageTag = new JLabel("Next Stage:");
        _nextStageLabel = new JLabel();
        _headerPanel.add(_nextStageTag, "right");
        _headerPanel.add(_nextStageLabel);

        _numberOfPatientFilesMsg = new JLabel();
        // Same skip as the page message, so this red error text sits under the patient file count
        // field.
        _headerPanel.add(_numberOfPatientFilesMsg, "newline, skip 3");

        // /////////////////////////
        // Controls for the fourth row...
        _losLabel = new JLabel();
        _losTag = new JLabel("Location of Service:");
        _headerPanel.add(_losTag, "newline, right");
        _headerPanel.add(_losLabel);

        _dateOfServiceDC = new TextFieldDateOnlyChooser();
        _dateOfServiceDC.setPreferredSize(new Dimension(130, _dateOfServiceDC
                .getPreferredSize().height));
        _dateOfServiceTag = new JLabel("Date:");
        _headerPanel.add(_dateOfServiceTag, "right");
        _headerPanel.add(_dateOfServiceDC);

        _nextUserTag = new JLabel("Next User:");
        _nextUserCB = new JComboBox(_nextUserModel);
        _headerPanel.add(_nextUserTag, "right");
        _headerPanel.add(_nextUserCB);

        // /////////////////////////
        // Controls for the fifth row...
        URL url = getClass().getClassLoader().getResource("waiting.gif");
        ImageIcon icon = new ImageIcon(url);

        _waitingLabel = new JLabel(icon);
        _waitingLabel.setVisible(false);
        _scanButton = new JButton("Scan");

        _scanWithOptionsButton = new JButton("Scan (With Options)");

        // "split 2" puts the waiting icon and the Scan button in one cell, so the icon appears
        // just left of the button.
        _headerPanel.add(_waitingLabel, "newline, right, split 2");
        _headerPanel.add(_scanButton);
        _headerPanel.add(_scanWithOptionsButton);
        _views = new JComboBox();
        _viewsTag = new JLabel("Views");
        _headerPanel.add(_viewsTag, "right");
        _headerPanel.add(_views);

        // /////////////////////////
        // Controls for the sixth row...
        _printBatchButton = new JButton("Print Batch");

        // An existing batch gets "Close" because leaving it does not discard a new batch.
        String cancelLabel = "Cancel";
        if (!_newlyCreatedBatch) {
            cancelLabel = "Close";
        }
        _cancelButton = new JButton(cancelLabel);
        _finishedButton = new JButton("Finished");

        _headerPanel.add(_printBatchButton);
        _headerPanel.add(_cancelButton, "split 2");
        _headerPanel.add(_finishedButton, "gapleft 11");

        _scrollPane = new JScrollPane();

        _mainPanel.add(_scrollPane, "grow");

        // /////////////////////////
        // Start of initialization code

        List<ImageSource> scannerOptions =
            getScannerOptions(true);
        _scannerModel = new EntityComboBoxModel<ImageSource>(scannerOptions);
        // Display names: fixed text for the two file choosers, the device name for TWAIN sources
        // and toString for anything else.
        _scannerModel.setConverter(new HStringProvider.HStringAdapter<ImageSource>(null) {
            public String valueToString(final ImageSource value) {
                if (value instanceof TiffChooserImageSource) {
                    return "TIFF File Scanner";
                }
                else if (value instanceof PdfChooserImageSource) {
                    return "PDF File Scanner";
                }
                else  if (value instanceof JTwainImageSource) {
                    return ((JTwainImageSource)value).getName();
                } else {
                    return value.toString();
                }
            }
        });

        _nextUserModel.setNullable(false);
        _nextUserCB.setModel(_nextUserModel);

        _nextStageLabel.setText("");
        _codingRequiredLabel.setText("");

        _scannerCB.setModel(_scannerModel);
        _feederCB.setModel(_feederModel);
        _paperSizeCB.setModel(_paperSizeModel);
        // Rebuilds the scanner list whenever the indexing choice changes: doInBackground gathers
        // the sources off the Swing thread and done() swaps them into the model on it.
        _indexingCB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                new SwingWorker<Void, Void>() {
                    // Starts empty so a failed listing leaves it empty, which done() treats as
                    // "keep the old list".
                    List<ImageSource> scanners = ListX.create();

                    @Override
                    protected Void doInBackground()  {
                        try {
                            boolean indexingSet = _indexingCB.getSelectedItem() != null;
                            scanners = getScannerOptions(indexingSet);
                        }
                        catch (Exception ex) {
                            // Failure is only logged; the SwingWorker still completes and done()
                            // runs.
                            logger.warn(ex);
                        }
                        return null;
                    }
                    @Override
                    protected void done() {
                        // The TIFF chooser is always listed, so an empty list means the listing
                        // failed; the scanners listed before stay.
                        if (scanners.isEmpty()) {
                            return;
                        }
                        // Replacing the items resets the choice, so the first source (a TWAIN
                        // scanner if any) is selected again.
                        _scannerModel.setItems(scanners);
                        if (scanners.size() > 0) {
                            _scannerCB.setSelectedIndex(0);
                        }
                    }
                }.execute();
            }
        });

        _scrollPane.setViewportView(_thumbnailStrip);

        // Start-up defaults, independent of the batch: Letter paper and a single-sided feeder.
        _paperSizeModel.setSelectedEntity(PaperSize.Letter);
        _feederModel.setSelectedEntity(Feeder.Simplex);
        // The count fields start from the batch's expected values; validateScan writes edited
        // values back.
        _numberOfPagesTF.setValue(_scanBatch.expectedImageCount.get());
        if (_scanBatch.id.get() != null) {
            _scanControlNumberLabel.setText(_scanBatch.id.get().toString());
        }
        _numberOfPatientFilesTF.setValue(_scanBatch.expectedVisitCount.get());
        _numberOfPagesMsg.setVisible(false);
        _numberOfPatientFilesMsg.setVisible(false);

        // Regrouping needs no extra work from this screen, so the listener does nothing.
        _thumbnailStrip.setResetGroupsListener(new ThumbnailStrip.ResetGroupsListener() {
            public void reset() {
            }
        });

        // The popup factory is given this panel, so menu actions on thumbnails can call back into
        // it.
        _thumbnailStrip
        .setPopupFactory(ScanDetailPopupFactory.createThumbnailStripPopup(this));

        _thumbnailStrip.setScrollPane(_scrollPane);

        // The list order is the order shown in the Views combo; captions also walk it in this
        // order.
        final List<ThumbnailStrip.GroupingStrategy<ScannedImage>> strategies = new ArrayList<ThumbnailStrip.GroupingStrategy<ScannedImage>>();
        ThumbnailStrip.GroupingStrategy<ScannedImage> patientFileStrategy;
        strategies
        .add(patientFileStrategy = new ThumbnailStrip.GroupingStrategy<ScannedImage>() {
            public String getGroupingField(
                    final Thumbnail<ScannedImage> thumbnail) {
                // String concatenation turns a null id into the text "null", so images without a
                // patient file group together under "null" and that text is not blank on captions.
                return thumbnail.getReference().patientFileId.get() + "";
            }

            @Override
            public String toString() {
                return "Patient File";
            }
        });
        strategies
        .add(new ThumbnailStrip.GroupingStrategy<ScannedImage>() {
            public String getGroupingField(
                    final Thumbnail<ScannedImage> thumbnail) {
                // String.valueOf gives "null" for a missing page number, again a non-blank caption
                // value.
                return String
                .valueOf(thumbnail.getReference().pageNumber.get());
            }

            @Override
            public String toString() {
                return "Page Number";
            }
        });
        strategies
        .add(new ThumbnailStrip.GroupingStrategy<ScannedImage>() {
            public String getGroupingField(
                    final Thumbnail<ScannedImage> thumbnail) {
                // An image with no document type gives an empty string, which the caption builder
                // skips as blank.
                DocumentType dt = thumbnail.getReference().documentType
                .get();
                if (dt == null) {
                    return "";
                }
                return dt.toString();
            }

            @Override
            public String toString() {
                return "Document Type";
            }
        });
        // Each caption lists every non-blank field whose strategy allows it on captions, except
        // the active grouping, which the group already shows. Grouped by Patient File, an image
        // with page 3 and no type gets "Page Number 3<br>Image id 42<br>" inside html tags.
        _thumbnailStrip
        .setCaptionProvider(new ThumbnailStrip.CaptionProvider<ScannedImage>() {
            @Override
            public String getCaption(
                    final Thumbnail<ScannedImage> thumbnail) {
                final StringBuilder sb = new StringBuilder();
                sb.append("<html>");
                for (final ThumbnailStrip.GroupingStrategy<ScannedImage> strategy : strategies) {
                    String groupingField = strategy
                    .getGroupingField(thumbnail);
                    if (StringX.isNotBlank(groupingField)
                            && strategy.showOnCaption()
                            && (strategy != _thumbnailStrip
                            .getGroupingStrategy())) {
                        sb.append(strategy);
                        sb.append(" ");
                        sb.append(groupingField);
                        sb.append("<br>");
                    }
                }
                sb.append("Image id ");
                sb.append(thumbnail.getReference().id.get());
                sb.append("<br>");
                sb.append("</html>");
                return sb.toString();
            }
        });

        // The combo model is built from the same list, so the strategy objects it returns are the
        // ones the caption code compares against the strip's current strategy.
        final EntityComboBoxModel<ThumbnailStrip.GroupingStrategy<ScannedImage>> strategiesModel = new EntityComboBoxModel<ThumbnailStrip.GroupingStrategy<ScannedImage>>(
                strategies);
        _views.setModel(strategiesModel);
        // The strip starts grouped by patient file; the Views selection set further down matches
        // it.
        _thumbnailStrip.setGroupingStrategy(patientFileStrategy);
        _views.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                _thumbnailStrip
                .setGroupingStrategy(strategiesModel
                        .getSelectedEntity());
            }
        });

        // Selects the first source, as the indexing listener does after a rebuild.
        if (_scannerModel.getSize() > 0) {
            _scannerModel.setSelectedEntity(_scannerModel.getEntityAt(0));
        }

        // Only visible images get thumbnails; both the batch's list and each image's own flag are
        // checked.
        for (ScannedImage scannedImage : _scanBatch.getVisibleImages()) {
            if (scannedImage.isVisible()) {
                _thumbnailStrip.addThumbnail(scannedImage.getImageProxy(),
                        scannedImage);
            }
        }
        // One handler serves both buttons; the event source tells Cancel (no save) from Finished.
        ActionListener finishButtonListener = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                boolean cancel = (e.getSource() == _cancelButton);
                if (_scanningEnabled) {
                    // Only Finished is validated, and only while scanning is enabled; a failed
                    // check keeps the screen open with nothing cleaned up.
                    if (!cancel && !validateScan()) {
                        return;
                    }
                }

                // Cleanup runs for both buttons, before the batch is finished, and deletes the
                // whole conversion directory tree.
                if (_deployEdgeProperties
                        .getCleanupPdfToTifConversionFiles()) {
                    Directory conversionTarget = _directories
                    .conversionTemp();
                    logger
                    .debug("cleaning up "
                            + conversionTarget
                            .getCanonicalPath());
                    conversionTarget.deleteTree();
                }
                if (_scanningEnabled) {
                    // finishBatch hands the DAO work to DaoBackgroundExecutor, so the listener may
                    // be told before the server call has finished.
                    finishBatch(_scanBatch, cancel);
                }
                _listener.closing(cancel);
            }
        };
        _cancelButton.addActionListener(finishButtonListener);
        _finishedButton.addActionListener(finishButtonListener);

        // The batch must already have a date of service, because getTime is called on it directly.
        _dateOfServiceDC
        .setValue(new DateOnly(_scanBatch.dateOfService.get()
                .getTime()));
        if (_scanBatch.location.get() != null) {
            _losLabel.setText(_scanBatch.location.get().getVisualId());
        }

        // Keeps the Views combo in step with the strip's starting strategy.
        strategiesModel.setSelectedEntity(patientFileStrategy);

        _printBatchButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Prints the batch's visible images, the same set the strip was filled from.
                PrintingService.print(_scanBatch.getVisibleImages());
            }
        });

        _scanWithOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                _scanWithOptionsButtonActionPerformed(event);
            }
        });

        _scanButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                _scanButtonActionPerformed(event);
            }
        });

        // Routing details apply only to real batches: a new batch loads its post-scanning rule,
        // while an existing one hides the next stage, next user and coding widgets.
        if (!ScanBatch.Meta.equals(_scanBatch)) {
            if (_newlyCreatedBatch) {
                updateRuleInfo();
            } else {
                _nextStageLabel.setVisible(false);
                _nextStageTag.setVisible(false);
                _nextUserCB.setVisible(false);
                _nextUserTag.setVisible(false);
                _codingRequiredLabel.setVisible(false);
                _codingRequiredTag.setVisible(false);
            }
        }

        // Disable Indexing option if doing Correspondence scanning
        if (_correspondenceScanningInfo != null) {
            // These widgets are hidden for correspondence scanning even on a new batch, after
            // updateRuleInfo may already have filled them.
            _indexingCB.setEnabled(false);
            _nextStageLabel.setVisible(false);
            _nextStageTag.setVisible(false);
            _nextUserCB.setVisible(false);
            _nextUserTag.setVisible(false);
            _codingRequiredLabel.setVisible(false);
            _codingRequiredTag.setVisible(false);
        }

        // Red text for the count validation message, matching the colour validateScan sets.
        _numberOfPatientFilesMsg.setBackground(Color.white);
        _numberOfPatientFilesMsg.setForeground(Color.red);
    }

    /**
     * The options variant lets a ScannedImageSource show its own settings dialog before scanning.
     */
    private void _scanWithOptionsButtonActionPerformed(final ActionEvent event) {
        performScan(true, null);
    }

    /**
     * A plain scan uses the feeder and paper size chosen in the header.
     */
    private void _scanButtonActionPerformed(final ActionEvent event) {
        performScan(false, null);
    }

    /**
     * Passing a non-null rescan replaces that image through a RescanImportProcessor, and the
     * indexer is not used. The scan buttons are re-enabled by the processor's complete()
     * callback, or here when setting up or running the processor throws.
     */
    void performScan(final boolean showOptionsDialog,
            final ScannedImage rescan) {
        // With no source selected the user is only warned; the buttons stay enabled and nothing is
        // scheduled.
        if (_scannerModel.getSelectedEntity() == null) {
            JOptionPane.showMessageDialog(_mainPanel,
            "Please select a scanner");
        } else {
            // Both scan buttons are disabled first, so a second click cannot start another import
            // while this one runs.
            _scanButton.setEnabled(false);
            _scanWithOptionsButton.setEnabled(false);
            DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
                public void run() {
                    try {
                        ImageSource scanner = _scannerModel
                        .getSelectedEntity();
                        // The TIFF chooser only takes a duplex flag from the feeder choice: Duplex
                        // gives true, Simplex gives false. ScannedImageSource gets feeder, paper
                        // size and the options flag; other sources are used as they are.
                        if (scanner instanceof TiffChooserImageSource) {
                            ((TiffChooserImageSource) scanner)
                            .setDuplex(Feeder.Duplex
                                    .equals(_feederModel
                                            .getSelectedEntity()));

                        } else if (scanner instanceof ScannedImageSource) {

                            ((ScannedImageSource) scanner)
                            .setFeeder(_feederModel.getSelectedEntity());
                            ((ScannedImageSource) scanner)
                            .setPaperSize(_paperSizeModel
                                    .getSelectedEntity());
                            ((ScannedImageSource) scanner)
                            .setShowOptionsDialog(showOptionsDialog);
                             

                        }

                        // Maps the selected id string back to its enum, then takes the indexer and
                        // applies the option's settings for the current feeder.
                        IndexOptionEnum indexOption = IndexOptionEnum.enumFromSelectorString((String)_indexingCB.getSelectedItem());
                        
                        ImageIndexer imageIndexer = indexOption.getImageIndexer();
                        indexOption.applySettings(_feederModel.getSelectedEntity());

                        Object filter = null;

                        ImportProcessor importProcessor;
                        
                        // A rescan replaces one existing image and ignores the indexer; otherwise
                        // new images are imported into the batch.
                        if (rescan != null) {
                            importProcessor = getRescanProcessor(rescan, scanner);
                        } else {
                            importProcessor = getProcessor(scanner, imageIndexer);
                        }

                        // Runs the import on this background thread; progress reaches the screen
                        // only through the listener callbacks.
                        importProcessor.process();
                    } catch (Exception e) {
                        logger.error(e);
                        // complete() may never come, so the scan buttons are enabled again here.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _scanButton.setEnabled(true);
                                _scanWithOptionsButton.setEnabled(true);
                            }
                        });
                        // Rethrown wrapped after logging, so the background executor also sees the
                        // failure.
                        throw new RuntimeException(e);
                    }
                }
            });

        }
    }

    /**
     * Import for new pages: the processor gets the batch, the source, the indexer and any
     * correspondence info, and reports back through the listener below.
     */
    private ImportProcessor getProcessor(ImageSource scanner,
            ImageIndexer imageIndexer) {
        return new ImportProcessorImpl(DependencyInjector.get(),
                _scanBatch, scanner, imageIndexer,
                _correspondenceScanningInfo, false,
                new ImportProcessor.ListenerAdapter() {

            @Override
            public void start() {
                _waitingLabel.setVisible(true);
            }

            @Override
            public void newScannedImage(final ScannedImage scannedImage) {

                // Each new image is added on the Swing thread as it arrives, and the groups are
                // rebuilt so it joins the right patient file or page group.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        _thumbnailStrip.addThumbnail(
                                scannedImage.getImageProxy(),
                                scannedImage);
                        _thumbnailStrip.resetGroups();
                    }
                });

            }

            // The success flag is not used; the screen is reset the same way whether or not the
            // import succeeded.
            @Override
            public void complete(boolean success) {

                // Make sure we call this after all image thumbnails
                // have been added (accomplished by placing this call in
                // a Runnable
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        _waitingLabel.setVisible(false);
                        _scanButton.setEnabled(true);
                        _scanWithOptionsButton.setEnabled(true);
                    }
                });

            }
        });
    }
    
    /**
     * Rescan import: the processor gets the image being replaced instead of the batch, and no
     * indexer.
     */
    private ImportProcessor getRescanProcessor(ScannedImage rescan,
            ImageSource scanner) {
        return new RescanImportProcessor(DependencyInjector.get(), rescan, scanner,
                new ImportProcessor.ListenerAdapter() {

            @Override
            public void start() {
                _waitingLabel.setVisible(true);
            }

            @Override
            public void newScannedImage(final ScannedImage scannedImage) {

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        // The replacement may keep the same reference, so a thumbnail is added
                        // only when the strip does not already hold one for that image.
                        if(_thumbnailStrip.getThumbnailByReference(scannedImage) == null) {
                            _thumbnailStrip.addThumbnail(
                                    scannedImage.getImageProxy(),
                                    scannedImage);
                        }
                    }
                });

            }

            @Override
            public void complete(boolean success) {

                // Make sure we call this after all image thumbnails
                // have been added (accomplished by placing this call in
                // a Runnable
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        _waitingLabel.setVisible(false);
                        _scanButton.setEnabled(true);
                        _scanWithOptionsButton.setEnabled(true);
                        // Unlike a normal import, groups are rebuilt once at the end instead of
                        // after each image.
                        _thumbnailStrip.resetGroups();
                    }
                });

            }
        });
    }

    /**
     * Replaces the no-op default; it is called once per close with the Cancel flag.
     */
    public void setListener(final Listener listener) {
        _listener = listener;
    }

    /**
     * Checks run in order: both count fields (each one shows its own message, so both errors can
     * appear), then the date, then the scanned totals, then the next user. Valid counts are
     * written into the batch even when a later check fails.
     */
    public boolean validateScan() {
        boolean fail = false;
        try {
            // A blank field is turned into an exception so it takes the same path as a value that
            // cannot be parsed.
            if (_numberOfPagesTF.isBlank()) {
                throw new RuntimeException();
            }
            _scanBatch.expectedImageCount.set(_numberOfPagesTF
                    .getValue());
            _numberOfPagesMsg.setVisible(false);
        } catch (Exception e) {
            _numberOfPagesMsg.setVisible(true);
            _numberOfPagesMsg.setForeground(Color.RED);
            _numberOfPagesMsg.setText("Must be a valid number between 1 and 999");
            fail = true;
        }
        try {
            if (_numberOfPatientFilesTF.isBlank()) {
                throw new RuntimeException();
            }
            _scanBatch.expectedVisitCount
            .set(_numberOfPatientFilesTF.getValue());
            _numberOfPatientFilesMsg.setVisible(false);
        } catch (Exception e) {
            _numberOfPatientFilesMsg.setVisible(true);
            _numberOfPatientFilesMsg.setForeground(Color.RED);
            _numberOfPatientFilesMsg.setText("Must be a valid number between 1 and 999");
            fail = true;
        }

        if (fail) {
            return false;
        }

        // todo: how/when do we validate bad images?
        DateOnly value = _dateOfServiceDC.getValue();
        // A cleared date chooser stops completion with an error dialog.
        if (value == null) {
            JOptionPane.showConfirmDialog(this.getMainPanel(),
                    "Date must be entered", "Confirm Completion",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Compared with today's date, so today itself is accepted.
        if (value.greaterThan(new DateOnly())) {
            JOptionPane.showConfirmDialog(this.getMainPanel(),
                    "Date cannot be in the future", "Confirm Completion",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Empty patient files still in ScanningInProgress are not counted: with 5 files, one of
        // them empty and in progress, 4 is compared with the expected visit count.
        int visitCount = _scanBatch.getPatientFiles().size()
        - getPruneableVisits().size();
        int scannedImageCount = _scanBatch.getVisibleImageCount();
        // Only visible images count: expecting 10 with 9 scanned shows "Expected 10 and 9 image(s)
        // have been scanned." and blocks completion.
        if (scannedImageCount != _scanBatch.expectedImageCount.get()) {
            JOptionPane.showConfirmDialog(this.getMainPanel(),
                    "Expected " + _scanBatch.expectedImageCount.get()
                    + " and " + scannedImageCount
                    + " image(s) have been scanned.",
                    "Confirm Completion", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (visitCount != _scanBatch.expectedVisitCount.get()) {
            JOptionPane.showConfirmDialog(this.getMainPanel(),
                    "Expected " + _scanBatch.expectedVisitCount.get()
                    + " and " + visitCount
                    + " patient file(s) have been scanned.",
                    "Confirm Completion", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // A next user is demanded only for new batches whose post-scanning rule says a user is
        // required.
        if (_newlyCreatedBatch && _ruleManager.getRuleSet().getPostScanningRule().userRequired.get()) {
            if (_nextUserModel.getSelectedEntity() == null) {
                JOptionPane.showConfirmDialog(this.getMainPanel(),
                        "Must select a user for this batch to get pushed to.",
                        "Must select a user for this batch to get pushed to.",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                return false;

            }
        }
        return true;
    }

    /**
     * Removes the scan, count, date and routing controls from the header instead of hiding them,
     * and clears the flag that validation and finishBatch depend on. Finished, Print Batch and
     * Views stay.
     */
    public void disableScanning() {
        _scanningEnabled = false;
        JComponent[] jc = {
                _cancelButton, _feederCB, _numberOfPagesTF,
                _numberOfPatientFilesTF, _paperSizeCB, _waitingLabel,
                _scanButton, _scanWithOptionsButton, _scannerCB,
                _scanControlNumberLabel, _scannerTag, _losLabel,
                _dateOfServiceDC, _codingRequiredTag, _nextStageTag,
                _nextUserTag, _nextStageLabel, _nextUserCB,
                _codingRequiredLabel, _numberOfPagesTag,
                _scanControlNumberTag, _feederTag, _losTag,
                _dateOfServiceTag, _indexingTag, _paperSizeTag, _indexingCB, 
                _numberOfPatientFilesTag
        };
        for (int i = 0; i < jc.length; i++) {
            _headerPanel.remove(jc[i]);
        }
    }

    /**
     * Captures the id on the calling thread; the date, counts and next user are read from the
     * controls when the background task runs.
     */
    void finishBatch(final ScanBatch batch, final boolean cancelation) {

        logger.debug("Submitting finish batch {}", batch);
        final Long id = batch.getId();
        DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
            public void run() {
                ScanningDao dao = ScanningDao.Impl.get();
                // Cancel and Close skip validation, so the date may have been cleared.
                DateOnly dateOfService = _dateOfServiceDC.getValue();
                // The date goes to the DAO as java.sql.Date from the chooser's millis, or null
                // when the chooser is empty.
                dao.finishScanBatch(id, cancelation, _newlyCreatedBatch,
                        dateOfService == null ? null : new Date(
                                dateOfService.inMillis()),
                                _numberOfPagesTF.getValue(),
                                _numberOfPatientFilesTF.getValue(),
                                _nextUserModel.getSelectedEntity());

            }

        });
        logger.debug(
                "finishBatch {} has been completed on the client side",
                batch);
    }

    /**
     * Collects the set first, so removing files from batch.patientFiles does not disturb a loop
     * over that same collection. Both sides of the link are cleared before any delete call.
     */
    private void pruneEmptyVisits() {
        Set<PatientFile> pruneableVisits = getPruneableVisits();
        for (Iterator iterator = pruneableVisits.iterator(); iterator
        .hasNext();) {
            PatientFile patientFile = (PatientFile) iterator.next();
            // TODO: This seems clunky to have to mess with the reverse
            //relationships
            patientFile.batch.get().patientFiles.remove(patientFile);
            patientFile.batch.set(null);
        }
        for (Iterator iterator = pruneableVisits.iterator(); iterator
        .hasNext();) {
            PatientFile patientFile = (PatientFile) iterator.next();
            logger.debug("Calling delete on patient file -- {}",
                    patientFile);
            ClientScanningDao.Impl.get().delete(patientFile);
        }
    }

    /**
     * A patient file can be pruned only if it has no images and its stage equals the
     * ScanningInProgress stage; files at any later stage are kept even when empty.
     */
    private Set<PatientFile> getPruneableVisits() {
        Set<PatientFile> returnValue = SetX.create();
        for (Iterator iterator = _scanBatch.patientFiles.iterator(); iterator
        .hasNext();) {
            final PatientFile patientFile = (PatientFile) iterator
            .next();
            if (patientFile.getAllImages().isEmpty()
                    && patientFile.getStage().equals(
                            Stage.ScanningInProgress.get())) {
                returnValue.add(patientFile);
            }
        }
        return returnValue;
    }

    public ThumbnailStrip<ScannedImage> getThumbnailStrip() {
        return _thumbnailStrip;
    }

    public ScanBatch getScanBatch() {
        return _scanBatch;
    }

    /**
     * For each selected thumbnail, removes the image from the batch, detaches it from its patient
     * file, saves that change and drops the thumbnail; groups are rebuilt once after the loop.
     */
    void removeScanActionPerformed() {
        for (Thumbnail<ScannedImage> thumbnail : _thumbnailStrip
                .getSelectedThumbnails()) {
            ScannedImage scannedImage = thumbnail.getReference();
            _scanBatch.removeImage(scannedImage);
            scannedImage.patientFileId.set(null);
            ScanningDao.Impl.get().update(scannedImage);
            _thumbnailStrip.removeThumbnail(scannedImage);
        }
        _thumbnailStrip.resetGroups();
    }

    /**
     * The user comes from the current UserContext.
     */
    User getUser() {
        return UserContext.Impl.get().getUser();
    }

    public boolean isNewlyCreatedBatch() {
        return _newlyCreatedBatch;
    }

    public M3Panel getMainPanel() {
        return _mainPanel;
    }

    /**
     * Callback for when the screen should close; it is called after any cleanup and after
     * finishBatch has been scheduled.
     */
    public interface Listener {
        /**
         *
         * @param withoutSaving
         *            indicator of the user's intent. True if the user clicks
         *            "Cancel", which means "don't save"
         */
        void closing(boolean withoutSaving);
    }

    /**
     * Takes the post-scanning rule from the batch's rule manager, shows its stage, lists the users
     * allowed for that stage sorted by description with the rule's default preselected, and writes
     * the rule set's coding flag into the batch as well as the Yes/No label.
     */
    void updateRuleInfo() {
        _ruleManager = _scanBatch.ruleManager.get();
        RuleSet ruleSet = _ruleManager.getRuleSet();
        Rule rule = ruleSet.getPostScanningRule();
        List<User> users = ListX.create(_ruleManager
                .getPossibleUsers(rule.stage.get()));
        final User defaultUser = _ruleManager.getDefaultUser(rule);
        Collections.sort(users, BeanComparator.create(User.Meta.description));
        _nextStageLabel.setText(rule.stage.get().getVisualId());
        _nextUserModel.setItems(users);
        _nextUserModel.setSelectedEntity(defaultUser);
        _scanBatch.codingRequired.set(ruleSet.isCodingRequired());
        if (ruleSet.isCodingRequired()) {
            _codingRequiredLabel.setText("Yes");
        } else {
            _codingRequiredLabel.setText("No");
        }
    }
}
