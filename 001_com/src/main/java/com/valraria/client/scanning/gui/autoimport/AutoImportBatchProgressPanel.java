/*
 * Shows how many batches, stragglers and uploads are waiting, as label pairs in a two-column
 * panel, and lets a progress source change those numbers through updateCounts. Every count reads
 * zero until the first update.
 */
package com.valraria.client.scanning.gui.autoimport;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.model3x.swing.M3Panel;

public class AutoImportBatchProgressPanel implements ProgessMonitorUI {
    private M3Panel _panel = new M3Panel("wrap 2, fillx");

    private JLabel _batchCountLabel = new JLabel();

    private JLabel _stragglerCountLabel = new JLabel();

    private JLabel _uploadCountLabel = new JLabel();

    public AutoImportBatchProgressPanel() {
        initComponents();
    }

    public JPanel getPanel() {
        return _panel;
    }

    private void initComponents() {
        _panel.add(new JLabel("Batches Waiting"), "right");
        _panel.add(_batchCountLabel);
        _panel.add(new JLabel("Stragglers Waiting"), "right");
        _panel.add(_stragglerCountLabel);

        _panel.add(new JLabel("Uploads Waiting"), "right");
        _panel.add(_uploadCountLabel);

        updateCounts(0, 0, 0);
    }

    /**
     * Callers may be on any thread. The label changes are posted to the Swing event thread and
     * applied later, in the order the calls were made, and the arguments are final so the queued
     * runnable can read them.
     */
    @Override
    public void updateCounts(final int batchCount, final int stragglerCount, final int uploadCount) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _batchCountLabel.setText(batchCount + "");
                _stragglerCountLabel.setText(stragglerCount + "");
                _uploadCountLabel.setText(uploadCount + "");
            }
        });
    }
}
