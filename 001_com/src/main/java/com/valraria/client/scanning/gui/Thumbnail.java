/*
 * A Swing panel that shows one image from an ImageProxy above a caption label and carries a
 * reference object of type T for its owning ThumbnailStrip. The image is fetched from the proxy at
 * a fixed size on first paint, and again whenever a ScannedImageProxy reports a change; the icon
 * update always runs on the event dispatch thread. Selection is shown only through the panel
 * border, which the strip switches with setSelectedBorder and setUnselectedBorder. A left
 * double-click on the image opens ImageViewer over the strip's image collection when the reference
 * is a ScannedImage.
 */
package com.valraria.client.scanning.gui;

import com.valraria.core.scanning.gui.ImageProxy;
import com.valraria.core.scanning.gui.ScannedImageProxy;
import com.valraria.corp.ScannedImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.model3.imaging.Size;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;

public class Thumbnail<T> extends javax.swing.JPanel
{
	private final static Log logger = LogHelper.getLog();
	private static final long serialVersionUID = 0;
	private JLabel _imageLabel = new JLabel();
	private JLabel _textLabel = new JLabel();
	/**
	 * Changed only by the two border methods, so isSelected always matches the border being shown.
	 */
	private boolean _selected = false;
	private ImageProxy _imageProxy;
	private Size _imageSize;
	/**
	 * Stays null until the first fetch, which is what makes paintComponent call resetImage.
	 */
	private BufferedImage _image = null;
	private ThumbnailStrip<T> _thumbnailStrip;
	private T _reference;
	/**
	 * Non-null only while registered on a ScannedImageProxy; setImageProxy uses this to know
	 * whether the old proxy needs unregistering.
	 */
	private ScannedImageProxy.ProxyListener _proxyListener;

	public Thumbnail(ImageProxy imageProxy, ThumbnailStrip<T> thumbnailStrip, Size imageSize)
	{
		_imageProxy = imageProxy;
		_imageSize = imageSize;
		_thumbnailStrip = thumbnailStrip;		

		_imageLabel.setBackground(Color.BLUE);
		_imageLabel.setBorder(new LineBorder(Color.GRAY, 1));

		this.setBackground(Color.white);
		this.setOpaque(true);

		_imageLabel.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent event)
			{
				// Only a left double-click counts, and only a ScannedImage reference opens the
				// viewer; the strip is cast to its ScannedImage form for the popup.
				if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 2))
				{
					if (getReference() instanceof ScannedImage)
						ImageViewer.showImage(_imageProxy, _thumbnailStrip.getImageCollection(), 
								ScanDetailPopupFactory.createImageViewerPopup((ScannedImage) getReference(), (ThumbnailStrip<ScannedImage>) _thumbnailStrip));
				}
			}
		});

		// Proxies that can change their image get a listener, so the icon is refetched when they
		// do.
		if (imageProxy instanceof ScannedImageProxy)
		{
			((ScannedImageProxy) imageProxy).addListener(_proxyListener = new ScannedImageProxy.ProxyListener()
			{
				public void imageHasChanged()
				{
					resetImage();
				}
			});
		}

		this.setLayout(new BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
		_imageLabel.setAlignmentX(CENTER_ALIGNMENT);
		_textLabel.setAlignmentX(CENTER_ALIGNMENT);
		setUnselectedBorder();
		this.add(_imageLabel);
		this.add(_textLabel);
		_textLabel.setBorder(new EmptyBorder(2, 0, 2, 0));
		_textLabel.setHorizontalTextPosition(JLabel.CENTER);
		setCaption(imageProxy.getCaption());
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// The first paint triggers the fetch; on the event dispatch thread the icon is set before
		// painting continues.
		if (_image == null)
			resetImage();
		super.paintComponent(g);
	}

	public void resetImage()
	{
		// The proxy is queried on the calling thread; only the label update is handed to the event
		// dispatch thread.
		final BufferedImage image = _imageProxy.getImage(_imageSize);
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setImage(image);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) 
		{
			runnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	public void setSelectedBorder()
	{
		_selected = true;
		// The inner padding is reduced by the line width (5-2=3, 15-2=13), to stay in step with
		// the 5 and 15 of the unselected border.
		int width = 2;
		this.setBorder(new CompoundBorder(
			new net.model3.swing.CurvedBorder(Color.GRAY,width,10),
			new EmptyBorder(5 - width, 15 - width, 5 - width, 15 - width)));
	}

	public void setUnselectedBorder()
	{
		_selected = false;
		this.setBorder(new javax.swing.border.EmptyBorder(5, 15, 5, 15));
	}
	public ThumbnailStrip<T> getThumbnailStrip()
	{
		return _thumbnailStrip;
	}

	private void setImage(BufferedImage image)
	{
		_image = image;
		_imageLabel.setIcon(new ImageIcon(image));
	}

	public void setImageProxy(ImageProxy value)
	{
		// The listener is removed from the old proxy before it is replaced, so the old proxy stops
		// driving this thumbnail.
		if (_proxyListener != null)
		{
			((ScannedImageProxy) _imageProxy).removeListener(_proxyListener);
			_proxyListener = null;
		}
		_imageProxy = value;
		// The image is refetched from the new proxy at once instead of waiting for a paint.
		resetImage();
		if (_imageProxy instanceof ScannedImageProxy)
			((ScannedImageProxy) _imageProxy).addListener(_proxyListener = new ScannedImageProxy.ProxyListener()
			{
				public void imageHasChanged()
				{
					resetImage();
				};
			});
	}

	/**
	 * The listener goes on both labels and on the panel, because mouse events reach the label
	 * under the pointer rather than the enclosing panel.
	 */
	public void addSelectListener(MouseListener mouseListener)
	{
		_imageLabel.addMouseListener(mouseListener);
		_textLabel.addMouseListener(mouseListener);
		addMouseListener(mouseListener);
	}

	public T getReference()
	{
		return _reference;
	}

	public void setReference(T reference)
	{
		_reference = reference;
	}

	public ImageProxy getImage()
	{
		return _imageProxy;
	}

	public void setCaption(String text)
	{
		_textLabel.setText(text);
		logger.trace("text={}", text);
	}
	
	public boolean isSelected()
	{
		return _selected;
	}
}
