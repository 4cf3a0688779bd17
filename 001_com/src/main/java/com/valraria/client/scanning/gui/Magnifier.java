/*
 * Shows an image fitted and centered in a Swing component and, while mouse button 1 is held,
 * overlays a full-width strip 300 pixels tall showing the unscaled image around the cursor.
 * Painting detects size changes and rebuilds the scaled copy through resetSize, which then drops
 * the original image to save memory. showMagnifier reloads the original from the proxy on demand
 * and reads the scaled size and offset that resetSize stored, so a paint must have run before the
 * strip is shown. A non-null magnifier location means the strip is visible; a mouse release clears
 * it.
 */
package com.valraria.client.scanning.gui;

import com.valraria.core.scanning.gui.BufferedImageProxy;
import com.valraria.core.scanning.gui.ImageProxy;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

import net.model3.imaging.ImageUtils;
import net.model3.imaging.Size;
import net.model3.lang.SystemX;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.File;

/**
 * This component can display images and allows you to magnify them
 */
public class Magnifier extends JComponent {

	private static final long serialVersionUID = -8798231093363712864L;

	static Logger logger = LoggerHelper.getLogger();
	/**
	 * Off-screen strip that the magnified pixels are drawn into, reused as long as its size stays
	 * the same.
	 */
	private BufferedImage _magnifierImage;
	/**
	 * Where the strip is painted; null means hidden, and dragging only moves the strip while this
	 * is non-null.
	 */
	private Point _magnifierLocation;

	private Size _magnifierSize = new Size(0, 0);

	private BufferedImage _originalImage;

	private Size _originalImageSize;

	private BufferedImage _scaledImage;

	/**
	 * This is the size of the scaledImage used to draw on the screen. It is not
	 * set explicitly, but is computed from the component size and the aspect
	 * ratio of the original image.
	 */
	private Size _scaledImageSize;

	/**
	 * This is the location at which the scaledImage is drawn, centered in the
	 * component.
	 */
	private Point _scaledImageLocation;

	private ImageProxy _imageProxy;

	/**
	 * Component size the scaled image was last built for; null forces a rebuild on the next paint.
	 */
	private Size _currentSize;

	/**
	 * Create a magnifier component
	 */
	public Magnifier(ImageProxy proxy) {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					showMagnifier(e.getPoint());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Releasing any button hides the strip, not only button 1.
				_magnifierLocation = null;
				repaint();
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(MouseEvent e) {
				if (_magnifierLocation != null) {
					showMagnifier(e.getPoint());
				}
			}
		});
		setImageProxy(proxy);

	}

	public final void setImageProxy(ImageProxy proxy) {
		flushImages();
		if (proxy == null) {
			flushImages();
			_imageProxy = null;
		} else {
			_imageProxy = proxy;
		}

		// Clearing this makes the next paint call resetSize and rebuild the scaled image from the
		// new proxy.
		_currentSize = null;
		repaint();
	}

	void resetOriginalImage() {
		flushImage(_originalImage);
		_originalImage = null;
		_originalImageSize = null;
	}

	/**
	 * This is the image from which the scaled and magnified images are made.
	 * It is loaded from the image proxy on demand.
	 */
	BufferedImage getOriginalImage() {
		if (_originalImage == null) {

			SystemX.logMemoryUsage();

			logger.debug("loading original image {}",
					_imageProxy.getQualifiedName());

			_originalImage = _imageProxy.getImage(null,
					_imageProxy.getRotation());
			logger.debug("loaded original image {}",
					_imageProxy.getQualifiedName());

			SystemX.logMemoryUsage();

			// Cleared so the size is measured again from the newly loaded image.
			_originalImageSize = null;
		}
		return _originalImage;
	}

	public Size getOriginalImageSize() {
		if (_originalImageSize == null) {
			_originalImageSize = new Size(getOriginalImage());
		}
		return _originalImageSize;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.clearRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);

		// Rescaling happens only when the component size differs from the last build, so ordinary
		// repaints reuse the scaled image.
		if (_currentSize == null || _currentSize.getWidth() != getWidth()
				|| _currentSize.getHeight() != getHeight()) {
			resetSize();
		}
		if (_scaledImage != null && _scaledImageLocation != null) {
			g.drawImage(_scaledImage, _scaledImageLocation.x,
					_scaledImageLocation.y, null);
		}

		if (_magnifierLocation != null) {
			if (_magnifierImage != null) {
				if (_magnifierLocation != null) {
					g.drawImage(_magnifierImage, _magnifierLocation.x,
							_magnifierLocation.y, null);
				}
			}
		}
	}

	void resetSize() {
		// With no proxy, _currentSize stays null, so this check runs again on every paint and
		// nothing is drawn.
		if (_imageProxy == null) {
			return;
		}
		_currentSize = new Size(getWidth(), getHeight());

		logger.debug("starting reset size");
		_scaledImageSize = _currentSize.createAspected(getOriginalImageSize(),
				true);
		_scaledImage = ImageUtils.createScaledImage(getOriginalImage(),
				_scaledImageSize, false, false, true);
		// The original is released once the scaled copy exists, so the next magnification loads it
		// again from the proxy.
		resetOriginalImage();
		logger.debug("ending reset size");

		_scaledImageLocation = new Point();
		// Centers the image: with an 800 by 800 component and an 800 by 600 scaled image, it is
		// drawn at (0, 100).
		_scaledImageLocation.x = (getWidth() - _scaledImageSize.getWidth()) / 2;
		_scaledImageLocation.y = (getHeight() - _scaledImageSize.getHeight()) / 2;

	}

	/**
	 * Demo that opens test.tif in an 800 by 800 window.
	 */
	static public void main(String[] args) {
		File file = new File("test.tif");
		BufferedImageProxy imageProxy = new BufferedImageProxy(file, "uuid",
				"title", null);
		Magnifier magnifier = new Magnifier(imageProxy);

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(magnifier);
		frame.setSize(800, 800);
		frame.setVisible(true);

	}

	void flushImage(BufferedImage image) {
		if (image != null) {
			image.flush();
		}
	}

	/**
	 * Flush the buffered images and nulls them.
	 */
	public void flushImages() {
		flushImage(_magnifierImage);
		flushImage(_originalImage);
		flushImage(_scaledImage);
		_scaledImage = null;
		_originalImage = null;
		_magnifierImage = null;
		// With the strip image and its size both null, the next showMagnifier allocates a new
		// strip.
		_magnifierSize = null;
		_originalImageSize = null;

	}

	void showMagnifier(Point mouseLocation) {
		if (_imageProxy == null) {
			return;
		}

		getOriginalImage();
		getOriginalImageSize();

		Size magnifierSize = new Size(getWidth(), 300);

		// The strip is reallocated only after flushImages or when the component width changes,
		// because its height is fixed at 300.
		if (_magnifierImage == null || !magnifierSize.equals(_magnifierSize)) {
			_magnifierSize = magnifierSize;
			if (_magnifierImage != null) {
				_magnifierImage.flush();
			}
			_magnifierImage = ImageUtils.createOpaqueImage(_magnifierSize);
		}
		double scale = _scaledImageSize.calculateScale(_originalImageSize);
		// The cursor offset from the image corner is divided by the scale to reach original
		// pixels: with a scale of 0.5 and the cursor 100 pixels right of the image edge, px is
		// 200.
		int px = (int) ((mouseLocation.getX() - _scaledImageLocation.x) / scale);
		int py = (int) ((mouseLocation.getY() - _scaledImageLocation.y) / scale);
		int x = _magnifierSize.getWidth() / 2;
		int y = _magnifierSize.getHeight() / 2;

		Graphics2D g = _magnifierImage.createGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, _magnifierSize.getWidth(), _magnifierSize.getHeight());
		// A window the size of the strip is centered on the mapped point. If the cursor is far
		// outside the image, the intersection is empty and only the background fill shows.
		Rectangle window = new Rectangle(px - x, py - y, _magnifierSize.getWidth(),
				_magnifierSize.getHeight());
		Rectangle clippedWindow = window.intersection(new Rectangle(0, 0,
				_originalImageSize.getWidth(), _originalImage.getHeight()));
		if (clippedWindow.width > 0 && clippedWindow.height > 0) {

			// The clipped part is drawn shifted by how much was cut off: with px 50 and x 400, window.x
			// is -350, clippedWindow.x is 0 and dx is 350.
			int dx = clippedWindow.x - window.x;
			int dy = clippedWindow.y - window.y;
			int dw = clippedWindow.width;
			int dh = clippedWindow.height;

			logger.trace("dx=" + dx + " dy=" + dy + " dw=" + dw + " dh=" + dh);
			g.setColor(Color.blue);
			BufferedImage sub = _originalImage.getSubimage(clippedWindow.x, clippedWindow.y,
					clippedWindow.width, clippedWindow.height);
			try {
				g.drawImage(sub, dx, dy, null);
			} catch (NullPointerException e) {
				logger.debug(e);
			}
			sub.flush();
		}
		g.dispose();
		logger.trace(clippedWindow);
		// The strip starts at the left edge and is vertically centered on the cursor, 150 pixels
		// above it.
		_magnifierLocation = new Point(0, mouseLocation.y - y);
		repaint();

	}

}
