package com.valraria.client.scanning.gui;

import com.valraria.core.scanning.gui.ImageProxy;
import com.valraria.core.scanning.gui.ImageProxyPopupFactory;
import com.valraria.core.scanning.gui.ScannedImageProxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.model3.imaging.Size;
import net.model3x.swing.M3Panel;

/**
 * Pages through a collection of images, one at a time, with zoom and a magnifier (left button).
 * The zoom is in percent of the width of the view. Right-click shows the popup factory's menu.
 */
public class ImageViewer extends M3Panel {

	private static final long serialVersionUID = 1L;
	private static final int ZOOM_STEP = 25;
	private static final int ZOOM_MIN = 25;
	private static final int ZOOM_MAX = 400;

	public interface Listener {
		/** Called whenever another image is shown. */
		void imageChanged();
	}

	public interface NewPatientFileActionHandler {
		void processNewPatientFile(int userSelectedPageIndex);
	}

	/**
	 * Opens a window that shows the collection at the current image, with a close button.
	 */
	public static void showImage(ImageProxy current, List<ImageProxy> collection, ImageProxyPopupFactory popup) {
		ImageViewer viewer = new ImageViewer(() -> {
		});
		viewer.setPopupFactory(popup);
		viewer.setImageCollection(collection);
		JFrame frame = new JFrame("Image Viewer");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(viewer);
		frame.setSize(800, Math.min(1000, GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		viewer.resetImage(current);
	}

	private final Listener _listener;
	private final Magnifier _magnifier = new Magnifier(null);
	private final JScrollPane _scrollPane = new JScrollPane(_magnifier, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	private final JLabel _pageLabel = new JLabel();
	private final JButton _previousButton = new JButton("< Previous");
	private final JButton _nextButton = new JButton("Next >");
	private final JButton _zoomOutButton = new JButton("Zoom -");
	private final JButton _zoomInButton = new JButton("Zoom +");
	private final JButton _newPatientFileButton = new JButton("New Patient File");
	private final JButton _advancedPrintingButton = new JButton("Advanced Printing");
	private final JButton _workflowHistoryButton = new JButton("Workflow History");
	private final JButton _closeButton = new JButton("Close");
	private List<ImageProxy> _images = new ArrayList<ImageProxy>();
	private ImageProxy _currentImage;
	private int _currentImageIndex = -1;
	private int _zoom = 100;
	/** Size of the current image at full resolution; it gives the aspect ratio for the zoom. */
	private Size _imageSize;
	private ImageProxyPopupFactory _popupFactory;
	private NewPatientFileActionHandler _newPatientFileActionHandler;
	private Runnable _advancedPrintingActionHandler;
	/** Shows the current image again once its download completes. */
	private final ScannedImageProxy.ProxyListener _proxyListener = () -> SwingUtilities.invokeLater(this::showCurrentImage);

	public ImageViewer(Listener listener) {
		super("fill, ins 0", "[grow]", "[][grow]");
		_listener = listener;
		setBackground(Color.WHITE);

		M3Panel toolbar = new M3Panel("ins 0, hidemode 3");
		toolbar.setOpaque(false);
		toolbar.add(_previousButton);
		toolbar.add(_pageLabel);
		toolbar.add(_nextButton);
		toolbar.add(_zoomOutButton, "gapleft 11");
		toolbar.add(_zoomInButton);
		toolbar.add(_newPatientFileButton, "gapleft 11");
		toolbar.add(_advancedPrintingButton);
		toolbar.add(_workflowHistoryButton);
		toolbar.add(_closeButton, "gapleft push");
		add(toolbar, "wrap, growx");
		add(_scrollPane, "grow");

		// The buttons leave the keyboard focus where it was, e.g. in the charge entry fields.
		for (JButton button : new JButton[] { _previousButton, _nextButton, _zoomOutButton, _zoomInButton,
				_newPatientFileButton, _advancedPrintingButton, _workflowHistoryButton, _closeButton }) {
			button.setFocusable(false);
		}
		_newPatientFileButton.setVisible(false);
		_advancedPrintingButton.setVisible(false);
		_workflowHistoryButton.setVisible(false);

		_previousButton.addActionListener(e -> previousPage());
		_nextButton.addActionListener(e -> nextPage());
		_zoomOutButton.addActionListener(e -> zoomOut());
		_zoomInButton.addActionListener(e -> zoomIn());
		_newPatientFileButton.addActionListener(e -> _newPatientFileActionHandler.processNewPatientFile(_currentImageIndex));
		_advancedPrintingButton.addActionListener(e -> _advancedPrintingActionHandler.run());
		_closeButton.addActionListener(e -> {
			Window window = SwingUtilities.getWindowAncestor(this);
			if (window != null) {
				window.dispose();
			}
		});

		_magnifier.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e) && _popupFactory != null && _currentImage != null) {
					_popupFactory.createPopup(_currentImage).show(_magnifier, e.getX(), e.getY());
				}
			}
		});
		_scrollPane.setPreferredSize(new Dimension(700, 600));
		_scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		_scrollPane.getViewport().setBackground(Color.WHITE);
		_scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resizeImage();
			}
		});
		showCurrentImage();
	}

	public void previousPage() {
		if (_currentImageIndex > 0) {
			resetImage(_images.get(_currentImageIndex - 1));
		}
	}

	public void nextPage() {
		if (_currentImageIndex + 1 < _images.size()) {
			resetImage(_images.get(_currentImageIndex + 1));
		}
	}

	public void zoomIn() {
		setDefaultZoomFactor(Math.min(ZOOM_MAX, _zoom + ZOOM_STEP));
	}

	public void zoomOut() {
		setDefaultZoomFactor(Math.max(ZOOM_MIN, _zoom - ZOOM_STEP));
	}

	/** The zoom in percent of the width of the view, kept from image to image. */
	public void setDefaultZoomFactor(int zoom) {
		_zoom = zoom;
		resizeImage();
	}

	public JButton getCloseButton() {
		return _closeButton;
	}

	/** Hidden until the caller shows it. */
	public JButton getWorkflowHistoryButton() {
		return _workflowHistoryButton;
	}

	public void setCreateNewPatientFileButtonActionHandler(NewPatientFileActionHandler handler) {
		_newPatientFileActionHandler = handler;
	}

	public void showCreateNewPatientFileButton(boolean show) {
		_newPatientFileButton.setVisible(show);
	}

	/** Shows the Advanced Printing button, which runs the handler. */
	public void setAdvancedPrintingActionHandler(Runnable handler) {
		_advancedPrintingActionHandler = handler;
		_advancedPrintingButton.setVisible(true);
	}

	public void setPopupFactory(ImageProxyPopupFactory popupFactory) {
		_popupFactory = popupFactory;
	}

	/** Shows nothing until resetImage picks one of the images. */
	public void setImageCollection(List<ImageProxy> images) {
		_images = images;
		resetImage(null);
	}

	/** Shows the image; its position in the collection becomes the current index. */
	public void resetImage(ImageProxy image) {
		if (_currentImage instanceof ScannedImageProxy) {
			((ScannedImageProxy) _currentImage).removeListener(_proxyListener);
		}
		_currentImage = image;
		_currentImageIndex = _images.indexOf(image);
		if (image instanceof ScannedImageProxy) {
			((ScannedImageProxy) image).addListener(_proxyListener);
		}
		_scrollPane.getViewport().setViewPosition(new Point());
		showCurrentImage();
		if (image != null) {
			_listener.imageChanged();
		}
	}

	/** Zero-based, -1 when nothing is shown. */
	public int getCurrentImageIndex() {
		return _currentImageIndex;
	}

	public ImageProxy getCurrentImage() {
		return _currentImage;
	}

	void showCurrentImage() {
		_magnifier.setImageProxy(_currentImage);
		_imageSize = _currentImage == null ? null : _magnifier.getOriginalImageSize();
		_pageLabel.setText(_currentImageIndex < 0 ? "" : "Page " + (_currentImageIndex + 1) + " of " + _images.size());
		_previousButton.setEnabled(_currentImageIndex > 0);
		_nextButton.setEnabled(_currentImageIndex + 1 < _images.size());
		resizeImage();
	}

	/**
	 * At 100 percent the image is as wide as the view. The magnifier fills at least the view and
	 * centres the image in it.
	 */
	void resizeImage() {
		Dimension view = _scrollPane.getViewport().getExtentSize();
		Dimension size = new Dimension(view);
		if (_imageSize != null) {
			int width = Math.max(1, view.width * _zoom / 100);
			size.width = Math.max(view.width, width);
			size.height = Math.max(view.height, width * _imageSize.getHeight() / _imageSize.getWidth());
		}
		_magnifier.setPreferredSize(size);
		_magnifier.revalidate();
		_magnifier.repaint();
	}
}
