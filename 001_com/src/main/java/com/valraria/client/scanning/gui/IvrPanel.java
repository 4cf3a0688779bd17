/*
 * Builds a read-only panel that shows one IvrInfo record as rows of label, value field and copy
 * button. initComponents creates each field with createTextField and pairs it with a button from
 * createCopyButton. Each button selects its field's text and copies it to the system clipboard,
 * skipping the leading currency prefix on money values. The constructor builds the panel, and
 * callers take it from getMainPanel. main shows the panel in a frame with sample data.
 */
package com.valraria.client.scanning.gui;

import com.valraria.scanning.app.client.beans.IvrInfo;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import net.model3.io.IOHelper;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.logging.SimpleLoggingConfigurator;
import net.model3.swing.GuiHelper;
import net.model3x.swing.M3Panel;

public class IvrPanel {
    private static final Log logger;
    static {
        logger = LogHelper.getLog();
    }
    M3Panel _mainPanel;
    IvrInfo _ivrInfo;

    /**
     * Demo entry point: it sets up console logging and the Metal look and feel, builds a panel
     * from fixed sample values and shows it in a frame.
     */
    public static void main(String[] args) throws Exception {
        new SimpleLoggingConfigurator().addEclipseConsoleAppender();
        UIManager.setLookAndFeel(new MetalLookAndFeel());

        IvrInfo ivrInfo = new IvrInfo("John Smith", "0123456789012", new BigDecimal("1.23"), "SINY", "DEMO", "SID-987654321", new Date(), new BigDecimal("3.21"));
        IvrPanel panel = new IvrPanel(ivrInfo);
        panel.init();
        GuiHelper.createFrame(panel._mainPanel);
    }

    /**
     * createCopyButton reads this flag, so changing it affects only buttons created afterwards.
     */
    boolean showCopyButton = true;
    /**
     * Prepended to money values for display, and skipped again by the copy button's selection.
     */
    String currencyPrefix = "$ ";

    public IvrPanel(IvrInfo ivrInfo) {
        this._ivrInfo = ivrInfo;
        init();
    }

    void init() {
        initComponents();
    }

    void initComponents() {
        // The column constraint string has three groups, which hold the label, the value field and
        // the copy button.
        _mainPanel = new M3Panel("ins 50", "[]50:push[]70:push[]", "30:push");
        Font font = new Font("Serif", Font.PLAIN, 20);
        // The icon may be null when the image resource is missing; the buttons then keep their
        // "Copy" text.
        ImageIcon copyIcon = getButtonIcon("ivr-copy.png");

        String colon = ":";

        String nameLabel = "Patient Name";
        JLabel patientNameLabel = new JLabel(nameLabel + colon);
        patientNameLabel.setFont(font);
        JTextField patientNameTF = createTextField(_ivrInfo.getPatientName(), font);
        JButton nameCopy = createCopyButton(patientNameTF, nameLabel, copyIcon);

        String idLabel = "Patient ID";
        JLabel patientIdLabel = new JLabel(idLabel + colon);
        patientIdLabel.setFont(font);
        JTextField patientIdTF = createTextField(_ivrInfo.getPatientID(), font);
        JButton idCopy = createCopyButton(patientIdTF, idLabel, copyIcon);

        String balanceLabel = "Account Balance";
        JLabel accountBalanceLabel = new JLabel(balanceLabel + colon);
        accountBalanceLabel.setFont(font);
        // Shows "$ 1.23" for a balance of 1.23, with BigDecimal's toString supplying the number.
        JTextField accountTF = createTextField(currencyPrefix + _ivrInfo.getAccountBalance(), font);
        JButton balanceCopy = createCopyButton(accountTF, balanceLabel, copyIcon);

        String companyLabel = "Company";
        JLabel companyLabelField = new JLabel(companyLabel + colon);
        companyLabelField.setFont(font);
        JTextField companyLabelTF = createTextField(_ivrInfo.getCompany(), font);

        JButton companyCopy = createCopyButton(companyLabelTF, companyLabel, copyIcon);

        String clientLabel = "Client";
        JLabel clientLabelLabel = new JLabel(clientLabel + colon);
        clientLabelLabel.setFont(font);
        JTextField clientLabelTF = createTextField(_ivrInfo.getDivision(), font);
        JButton clientCopy = createCopyButton(clientLabelTF, clientLabel, copyIcon);

        String statementLabel = "Statement ID";
        JLabel statementIdLabel = new JLabel(statementLabel + colon);
        statementIdLabel.setFont(font);
        JTextField statementIdField = createTextField(_ivrInfo.getStatementID(), font);
        JButton statementIdCopy = createCopyButton(statementIdField, statementLabel, copyIcon);

        String paymentDateLabel = "Last Payment Date";
        JLabel paymentDateLabelLabel = new JLabel(paymentDateLabel + colon);
        paymentDateLabelLabel.setFont(font);
        // Formats the last payment date with the MM-dd-yyyy pattern.
        JTextField paymentDateField = createTextField(new SimpleDateFormat("MM-dd-yyyy").format(_ivrInfo.getLastPaymentDate()), font);
        JButton paymentDateCopy = createCopyButton(paymentDateField, paymentDateLabel, copyIcon);

        String paymentAmountLabel = "Last Payment Amount";
        JLabel paymentAmountLabelLabel = new JLabel(paymentAmountLabel + colon);
        paymentAmountLabelLabel.setFont(font);
        JTextField paymentAmountField = createTextField(currencyPrefix + _ivrInfo.getLastPaymentAmount(), font);
        JButton paymentAmountCopy = createCopyButton(paymentAmountField, paymentAmountLabel, copyIcon);

        // Rows are added in a different order from the creation steps above, and each copy
        // button's "wrap" ends its row.
        _mainPanel.add(patientNameLabel, "left, gap");
        _mainPanel.add(patientNameTF, "left");
        _mainPanel.add(nameCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(patientIdLabel, "left");
        _mainPanel.add(patientIdTF, "left");
        _mainPanel.add(idCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(statementIdLabel, "left");
        _mainPanel.add(statementIdField, "left");
        _mainPanel.add(statementIdCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(accountBalanceLabel, "left");
        _mainPanel.add(accountTF, "left");
        _mainPanel.add(balanceCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(paymentDateLabelLabel, "left");
        _mainPanel.add(paymentDateField, "left");
        _mainPanel.add(paymentDateCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(paymentAmountLabelLabel, "left");
        _mainPanel.add(paymentAmountField, "left");
        _mainPanel.add(paymentAmountCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(companyLabelField, "left");
        _mainPanel.add(companyLabelTF, "left");
        _mainPanel.add(companyCopy, "wrap, spanx, gap unrelated");

        _mainPanel.add(clientLabelLabel, "left");
        _mainPanel.add(clientLabelTF, "left");
        _mainPanel.add(clientCopy, "wrap, spanx, gap unrelated");
    }

    JButton createCopyButton(final JTextField textField, String copyHint, ImageIcon copyIcon) {
        JButton copyButton = new JButton("Copy");
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // For "$ 1.23" the selection starts at index 2, so only "1.23" is copied. Text
                // without the prefix is copied whole.
                int selectionStart = 0;
                if (textField.getText().startsWith(currencyPrefix)) {
                    selectionStart = currencyPrefix.length();
                }
                textField.setSelectionStart(selectionStart);
                textField.setSelectionEnd(textField.getText().length());
                // copy() puts the selection on the clipboard even though the field is not
                // editable.
                textField.copy();
            }
        });
        // With an icon, the button shows only the icon and gets a tooltip naming the field.
        if (copyIcon != null) {
            copyButton.setIcon(copyIcon);
            copyButton.setToolTipText("Copy " + copyHint + " to Clipboard");
            copyButton.setText("");
        }
        // The button is not focusable, so clicking it leaves keyboard focus where it was.
        copyButton.setFocusable(false);
        copyButton.setBackground(textField.getBackground());
        copyButton.setBorder(null);
        copyButton.setVisible(showCopyButton);
        return copyButton;
    }

    JTextField createTextField(String text, Font font) {
        JTextField tf = new JTextField(text);
        // The field stays enabled but not editable, so its text can still be selected and copied.
        // Removing its border and background makes it blend into the panel.
        tf.setEnabled(true);
        tf.setEditable(false);
        tf.setBorder(null);
        tf.setBackground(null);
        tf.setFont(font);
        return tf;
    }

    ImageIcon getButtonIcon(String id) {
        String path = id;
        // Looks up the name as a resource path on the current thread's context class loader.
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (inputStream == null) {
            logger.warn("unable to load image {}", path);
            return null;
        }
        // The whole stream is read into bytes, which become the icon image.
        return new ImageIcon(IOHelper.readFully(inputStream));
    }

    M3Panel getMainPanel() {
        return _mainPanel;
    }
}
