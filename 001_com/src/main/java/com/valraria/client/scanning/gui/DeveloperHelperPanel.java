/*
 * Builds a small form with batch id and patient file id fields and four buttons that open scanning
 * pages through the injected task plugin helper. Each button handler reads the text fields only
 * when clicked, through getBatchId and getVisitId, which turn blank or non-numeric text into null.
 * The create-batch action goes through DaoBackgroundExecutor, while the other three are deferred
 * with SwingUtilities.invokeLater. The coding action also resets the DAO session before it opens
 * its page.
 */
package com.valraria.client.scanning.gui;

import com.valraria.scanning.app.client.StandaloneAppTaskPluginHelper;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.DaoBackgroundExecutor;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.model3x.swing.M3Panel;

public class DeveloperHelperPanel extends M3Panel {
    private static final long serialVersionUID = 5904571741492821923L;
    @Inject StandaloneAppTaskPluginHelper _taskPlugin;
    @Inject ClientScanningDao _dao;

    JTextField _batchIdTF = new JTextField(10);
    JButton _createBatchButton = new JButton("Create Scan Batch");
    JButton _viewScanButton = new JButton("View Scan");
    JButton _scanDetailButton = new JButton("Indexing");
    JButton _codingButton = new JButton("Coding");
    JTextField _visitIdTF = new JTextField(10);

    /**
     * Guice runs this constructor and injects the fields afterwards. The listeners read those
     * fields only when a button is clicked, so the injected values are in place by then.
     */
    @Inject private DeveloperHelperPanel() {
        // The two label/field rows come first, each closed by the "wrap" constraint, and the four
        // buttons follow on the next row.
        add(new JLabel("Batch Id"), "right");
        add(_batchIdTF, "wrap, spanx");

        add(new JLabel("Patient File Id"), "right");
        add(_visitIdTF, "wrap, spanx");

        add(_createBatchButton);
        add(_viewScanButton);
        add(_scanDetailButton);
        add(_codingButton);

        _createBatchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
                    public void run() {
                        _taskPlugin.showCreateScanBatch();
                    }
                });
            }
        });

        _scanDetailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // A blank or unparseable batch id is sent as 0: "abc" parses to null,
                        // which maps to 0. getBatchId is called twice, so the text is parsed a
                        // second time to get the value.
                        _taskPlugin.showScanDetailPage(getBatchId() == null ? 0 : getBatchId(), true);
                    }
                });
            }
        });

        _viewScanButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Opens the same page as the Indexing button; the only difference is that
                        // the flag passed is false.
                        _taskPlugin.showScanDetailPage(getBatchId() == null ? 0 : getBatchId(), false);
                    }
                });
            }
        });

        _codingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The session is reset before the coding page opens. Unlike the other
                        // buttons, null ids are passed on unchanged rather than mapped to 0.
                        _dao.resetSession();
                        _taskPlugin.showCodingPage(getBatchId(), getVisitId());
                    }
                });
            }
        });
    }

    /**
     * Parses the trimmed text as a long, so " 42 " gives 42. Any failure, such as empty text or
     * "12a", yields null.
     */
    Long getBatchId() {
        try {
            return Long.parseLong(_batchIdTF.getText().trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same parsing rule for the patient file id field, so blank or non-numeric text gives
     * null.
     */
    Long getVisitId() {
        try {
            return Long.parseLong(_visitIdTF.getText().trim());
        } catch (Exception e) {
            return null;
        }
    }
}
