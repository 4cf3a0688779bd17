package com.valraria.util;

import com.valraria.corp.ScannedImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * Prints scanned images, one page each, after the user has chosen a printer in the print dialog.
 */
public class PrintingService {

	private static final Logger logger = LoggerHelper.getLogger();

	public static void print(ScannedImage scannedImage) {
		print(Collections.singletonList(scannedImage));
	}

	/**
	 * Each image is scaled to fit the printable area of its page and centred there, in list order.
	 * The pages are printed on a background thread, which also fetches images not yet downloaded.
	 */
	public static void print(final List<ScannedImage> scannedImages) {
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Scanned images");
		job.setPrintable((graphics, pageFormat, pageIndex) -> {
			if (pageIndex >= scannedImages.size()) {
				return Printable.NO_SUCH_PAGE;
			}
			BufferedImage image = scannedImages.get(pageIndex).getImageProxy().getImage(null);
			double scale = Math.min(pageFormat.getImageableWidth() / image.getWidth(), pageFormat.getImageableHeight() / image.getHeight());
			Graphics2D g = (Graphics2D) graphics;
			g.translate(pageFormat.getImageableX() + (pageFormat.getImageableWidth() - image.getWidth() * scale) / 2,
					pageFormat.getImageableY() + (pageFormat.getImageableHeight() - image.getHeight() * scale) / 2);
			g.scale(scale, scale);
			g.drawImage(image, 0, 0, null);
			return Printable.PAGE_EXISTS;
		});
		try {
			if (job.getPrintService() == null) {
				throw new PrinterException("No printer is available.");
			}
			if (job.printDialog()) {
				new Thread(() -> {
					try {
						job.print();
					} catch (PrinterException e) {
						showFailure(e);
					}
				}, "PrintingService").start();
			}
		} catch (PrinterException | RuntimeException e) {
			showFailure(e);
		}
	}

	static void showFailure(Exception e) {
		logger.error("Printing failed", e);
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Printing failed: " + e.getMessage(), "Print Error",
				JOptionPane.ERROR_MESSAGE));
	}
}
