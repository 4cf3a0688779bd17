/*
 * Receives waiting batch, straggler and upload counts for display.
 */
package com.valraria.client.scanning.gui.autoimport;

public interface ProgessMonitorUI {
    void updateCounts(int batchCount, int stragglerCount, int uploadCount);
}
