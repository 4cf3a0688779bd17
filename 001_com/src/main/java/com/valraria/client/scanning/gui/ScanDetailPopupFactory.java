package com.valraria.client.scanning.gui;

import com.valraria.core.scanning.gui.ImageProxy;
import com.valraria.core.scanning.gui.ImageProxyPopupFactory;
import com.valraria.core.scanning.gui.ScannedImageProxy;
import com.valraria.corp.DocumentType;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.DaoBackgroundExecutor;
import com.valraria.scanning.dao.ScanningDao;
import com.valraria.util.PrintingService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import net.model3.collections.ListX;
import net.model3.lang.Visitor;

/**
 * Popup factory for tasks that can be applied to a ScanDetail instance.
 *
 *
 */
public class ScanDetailPopupFactory implements ImageProxyPopupFactory
{
	private ScanBatch _scanBatch;
	private ThumbnailStrip<ScannedImage> _thumbnailStrip;
	private ScanDetailPanel _scanDetailPanel;

	/**
	 * If this variable is true, then any menu selection will be applied to all thumbnails currently selected in the
	 * thumbnail strip. If false, the menu selection will only apply to the particular thumbnail proxy that was right-clicked.
	 *
	 * Only the scan detail panel is aware of this flag.
	 */
	private boolean _applyMenuSelectionsToThumbnailStrip = false;

	/**
	 * Private constructor.
	 *
	 * @param scanBatch
	 *            The scan batch that contains the pages scanned or imported into a scan batch. This cannot be null.
	 * @param thumbnailStrip
	 *            The strip of thumbnails the image belongs to. If this is <tt>null</tt>
	 *            then the popup menu will only contain those menu items that can be applied to the thumbnail proxy
	 *            instance.
	 */
	private ScanDetailPopupFactory(final ScanBatch scanBatch, ThumbnailStrip<ScannedImage> thumbnailStrip)
	{
		// This constructor takes no panel, so the popup only offers View and the Print items. Menu
		// actions apply only to the clicked image.
		_scanBatch = scanBatch;
		_thumbnailStrip = null;
		_scanDetailPanel = null;
		_applyMenuSelectionsToThumbnailStrip = false;

		_thumbnailStrip = thumbnailStrip;
	}

	/**
	 * Private constructor.
	 *
	 * @param scanDetailPanel
	 *            The panel that contains the scan pages currently scanned or imported into a scan batch. This cannot be null.
	 */
	private ScanDetailPopupFactory(final ScanDetailPanel scanDetailPanel)
	{
		_scanBatch = scanDetailPanel.getScanBatch();
		_thumbnailStrip = scanDetailPanel.getThumbnailStrip();
		_scanDetailPanel = scanDetailPanel;
		// Menu actions from this popup apply to every thumbnail selected in the panel's strip.
		_applyMenuSelectionsToThumbnailStrip = true;
	}

	/**
	 * Creates a new instance of the factory which creates the popup for the
	 * thumbnail strip in the {@link ImageViewer}.
	 *
	 * @param scannedImage
	 *            The scanned image displayed in the {@link ImageViewer}. This
	 *            cannot be <tt>null</tt>.
	 * @param thumbnailStrip
	 *            The strip of thumbnails the image belongs to. This
	 *            cannot be <tt>null</tt>.
	 * @return A popup factory that enables scanning corresponding stuff
	 *         relative to the scanned image displayed in the popup. This will
	 *         not be <tt>null</tt>.
	 */
	public static ScanDetailPopupFactory createImageViewerPopup(final ScannedImage scannedImage,
			ThumbnailStrip<ScannedImage> thumbnailStrip)
	{
		// The batch is taken from the image. With no panel, this popup has no patient file,
		// document type, Re-Scan or Remove items.
		return new ScanDetailPopupFactory(scannedImage.batch.get(), thumbnailStrip);
	}

	/**
	 * Creates a new instance of the factory which creates the popup for the
	 * thumbnail strip in the {@link ScanDetailPanel}.
	 *
	 * @param scanDetailPanel
	 *            The panel currently selected. This cannot be <tt>null</tt>.
	 * @return A popup factory that enables various scanning corresponding tasks
	 *         relative to the popup parent. This will not be <tt>null</tt>.
	 */
	public static ScanDetailPopupFactory createThumbnailStripPopup(final ScanDetailPanel scanDetailPanel)
	{
		return new ScanDetailPopupFactory(scanDetailPanel);
	}

	/**
	 * Creates a new popup menu that is associated with the given
	 * {@link ImageProxy}.
	 *
	 * @param imageProxy
	 * 			  The proxy associated with a thumnail.
	 * @return The popup menu.
	 */
	public JPopupMenu createPopup(final ImageProxy imageProxy)
	{
		// The proxy must be a `ScannedImageProxy`, or this cast throws `ClassCastException`.
		final ScannedImage scannedImage = ((ScannedImageProxy) imageProxy).getScannedImage();

		JPopupMenu contextMenu = new JPopupMenu();

		// Reused for every item. Each listener captures what it needs through final locals, never
		// through this variable.
		JMenuItem tmpMenuItem;

		// exclude this menu if the panel is null, or scanning is disabled, or if this is a correspondence scanning batch.
		if (!(_scanDetailPanel == null || !_scanDetailPanel._scanningEnabled || _scanDetailPanel._correspondenceScanningInfo != null)) {
			// create the patient file menu...
			final JMenu patientFileMenu = new JMenu("Patient File");

			contextMenu.add(patientFileMenu);

			tmpMenuItem = new JMenuItem("New Patient File");

			patientFileMenu.add(tmpMenuItem);

			tmpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// create a new patient file for this scanning batch
					final PatientFile newPatientFile = _scanBatch.addPatientFile();

					// The new patient file is created once, before visiting, so every visited
					// image gets the same file.
					visitSelectedThumbnails(scannedImage, new Visitor<ScannedImage>() {
						public void visit(final ScannedImage scannedImage) {
							// The strip is regrouped at once on this thread. The database update
							// runs later in the background, so the strip shows the change before
							// it is saved.
							setVisitOnImage(scannedImage, newPatientFile);

							// Do this in the background.
							DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
								public void run() {
									ScanningDao dao = ScanningDao.Impl.get();

									dao.update(scannedImage);
								}
							});
						}
					});
				}
			});

			patientFileMenu.addSeparator();

			// save the final instance for the inner-classes below...
			for (final PatientFile finaledVisit : _scanBatch.patientFiles) {
				// One item for each patient file that exists when the popup is built. Files added
				// afterwards appear only in the next popup.
				tmpMenuItem = new JMenuItem("Patient File " + finaledVisit.id.get());

				patientFileMenu.add(tmpMenuItem);
				tmpMenuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						visitSelectedThumbnails(scannedImage, new Visitor<ScannedImage>() {
							public void visit(final ScannedImage scannedImage) {
								setVisitOnImage(scannedImage, finaledVisit);

								// Do this in the background.
								DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
									public void run() {
										ScanningDao dao = ClientScanningDao.Impl.get();

										dao.update(scannedImage);
									}
								});
							}
						});
					}
				});
			}

			// create the document type menu items...
			final JMenu documentTypeMenu = new JMenu("Document Type");

			contextMenu.add(documentTypeMenu);

			// Document types are loaded from the DAO each time a popup is built, on the thread
			// that builds it.
			for (DocumentType type : ScanningDao.Impl.get().selectAll(DocumentType.class)) {
				final DocumentType finalDocumentType = type;
				tmpMenuItem = new JMenuItem(type.toString());

				documentTypeMenu.add(tmpMenuItem);
				tmpMenuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						visitSelectedThumbnails(scannedImage, new Visitor<ScannedImage>() {
							public void visit(final ScannedImage scannedImage) {
								// if we are applying a document type to an image,
								// then we should reset the transient instances of the image -
								// each time we do so the application may separate this images
								// into a new list (or split off the list).
								scannedImage.documentType.set(finalDocumentType);

								// Regrouped because changing the document type may move this image
								// into a different group.
								_thumbnailStrip.resetGroups();

								// Do this in the background.
								DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
									public void run() {
										ScanningDao dao = ScanningDao.Impl.get();

										dao.update(scannedImage);
									}
								});
							}
						});
					}
				});
			}

			// Add a menu item for setting the patient number on the image's patient file
			contextMenu.add(tmpMenuItem = new JMenuItem("Enter Patient #"));
			tmpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					final PatientFile visit = scannedImage.getPatientFile();
					final String patientNumber = JOptionPane.showInputDialog(null, "Enter Patient Number:", visit.patientNumber.get());

					// Null means the dialog was cancelled, so nothing is stored.
					if (patientNumber != null) {
						visit.patientNumber.set(patientNumber);

						// Do this in the background.
						DaoBackgroundExecutor.executeInGuiBackground(new Runnable() {
							public void run() {
								ScanningDao dao = ScanningDao.Impl.get();

								dao.update(visit);
							}
						});
					}
				}
			});
			contextMenu.addSeparator();
		}

		// View needs the strip, because the viewer pages through the strip's image collection. The
		// viewer's own popup is built without a panel, so it offers only the View and Print items.
		if (_thumbnailStrip != null) {
			// Add a menu item for viewing the selected image
			contextMenu.add(tmpMenuItem = new JMenuItem("View"));
			tmpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// pass the popup menu to the image viewer
					ImageViewer.showImage(
							scannedImage.getImageProxy(),
							_thumbnailStrip.getImageCollection(),
							ScanDetailPopupFactory.createImageViewerPopup(scannedImage, _thumbnailStrip));
				}
			});
		}

		// Add a menu item for printing the selected image.
		contextMenu.add(tmpMenuItem = new JMenuItem("Print"));
		tmpMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				PrintingService.print(scannedImage);
			}
		});

		// Add a menu item for printing all selected images.
		if (!(_thumbnailStrip == null || _thumbnailStrip.getSelectedThumbnails().isEmpty())) {
			contextMenu.add(tmpMenuItem = new JMenuItem("Print Selected"));
			tmpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					List<ScannedImage> images = ListX.create();

					for (Thumbnail<?> selectedThumbnail : _thumbnailStrip.getSelectedThumbnails()) {
						ScannedImage image = (ScannedImage) selectedThumbnail.getReference();

						images.add(image);
					}

					// Sorted by page number, so the printout follows page order rather than the
					// order of selection.
					images.sort(Comparator.comparing(ScannedImage::getPageNumber));

					// print the selected images
					PrintingService.print(images);
				}
			});
		}

		if (_scanDetailPanel != null && _scanDetailPanel._scanningEnabled) {
			// Add a menu item for re-scanning the selected scanned image
			contextMenu.add(tmpMenuItem = new JMenuItem("Re-Scan"));
			tmpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Looked up before rescanning. After the scan, the image proxy is read again
					// so the thumbnail shows the new image.
					Thumbnail<?> thumbnailToRescan = _thumbnailStrip.getThumbnailByReference(scannedImage);

					_scanDetailPanel.performScan(true, scannedImage);

					thumbnailToRescan.setImageProxy(scannedImage.getImageProxy());
				}
			});
		}

		// Removing images is offered only for a batch created in this session.
		if (!(_scanDetailPanel == null || !_scanDetailPanel.isNewlyCreatedBatch())) {
			contextMenu.add(tmpMenuItem = new JMenuItem("Remove Image(s)"));
			tmpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					_scanDetailPanel.removeScanActionPerformed();
				}
			});
		}

		return contextMenu;
	}

	/**
	 * Visits all of the selected thumbnails when menu selections apply to the
	 * thumbnail strip; otherwise only the given image is visited. This is
	 * intended to capture the scenario where multiple thumbnails are selected
	 * and some menu action is to be applied to all the thumbnails.
	 *
	 * @param scannedImage
	 *            The image to be visited. This cannot be null.
	 * @param visitor
	 *            The visitor that will visit the images. This cannot be null.
	 */
	protected void visitSelectedThumbnails(ScannedImage scannedImage, Visitor<ScannedImage> visitor)
	{
		// In panel mode only the selected thumbnails are visited. The clicked image is included
		// only if it is itself selected.
		if (_thumbnailStrip == null || !_applyMenuSelectionsToThumbnailStrip) {
			Visitor.Helper.safeVisit(visitor, scannedImage);
		} else {
			for (Thumbnail<ScannedImage> thumbnail : _thumbnailStrip.getSelectedThumbnails()) {
				Visitor.Helper.safeVisit(visitor, thumbnail.getReference());
			}
		}
	}

	/**
	 * Assigns the patient file to the image and regroups the thumbnail strip.
	 *
	 * @param scannedImage
	 * @param patientFile
	 */
	private void setVisitOnImage(ScannedImage scannedImage, PatientFile patientFile) {
		// Stores the file's id on the image, not the file object, and then regroups the strip by
		// it.
		scannedImage.patientFileId.set(patientFile.id.get());

		// Needs a non-null strip. This method is only reached from items that are built when a
		// panel is present.
		_thumbnailStrip.resetGroups();
	}

}
