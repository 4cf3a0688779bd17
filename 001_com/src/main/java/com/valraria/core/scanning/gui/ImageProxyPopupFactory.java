package com.valraria.core.scanning.gui;

import javax.swing.JPopupMenu;

/**
 * Builds the right-click menu for an image.
 */
public interface ImageProxyPopupFactory {

	JPopupMenu createPopup(ImageProxy imageProxy);
}
