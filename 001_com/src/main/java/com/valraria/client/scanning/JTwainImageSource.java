/*
 * Wraps one TWAIN scanning device so it can feed images into an import. Every call that touches
 * the device runs on the manager's single scanning thread through invokeOnScanningThreadAndWait,
 * so the caller blocks until that work ends. startImport opens the device and sets feeder, duplex
 * and options dialog from the inherited settings. It then acquires pages until the device reports
 * none left, hands each one to the callback, and closes the device in all cases. The outcome comes
 * back from the scanning thread through a queue.
 */
package com.valraria.client.scanning;

import com.valraria.scanning.device.Feeder;
import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import net.model3.collections.Queue;
import net.model3.lang.ExceptionPropagator;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.logging.log4j.ThreadLocalAppender;

public class JTwainImageSource extends ScannedImageSource {

	Logger logger = LoggerHelper.getLogger();
	final JTwainManager _manager;
	Source _source;
	String _name;

	/**
	 * Uses the system's default TWAIN source; any failure while looking it up is rethrown from the
	 * scanning thread as a RuntimeException.
	 */
	JTwainImageSource(final JTwainManager manager) {
		_manager = manager;

		_manager.invokeOnScanningThreadAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					_source = SourceManager.instance().getDefaultSource();
					_name = _source.getSourceName();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

	}

	JTwainImageSource(final JTwainManager manager, final Source source, String name) {
		_manager = manager;
		_source = source;
		_name = name;
	}

	@Override
	public boolean isDuplex() {
		return getFeeder() == Feeder.Duplex;
	}

	@Override
	public void startImport(final ImageSourceCallback callback) {
		_importProcessor.onImageProcessingStarted();
		final Queue queue = new Queue();
		_manager.invokeOnScanningThreadAndWait(new Runnable() {

			@Override
			public void run() {
				ThreadLocalAppender.get().withAppender(_importProcessor.getAppender(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							logger.debug("openning jtwain source");
							_source.open();
							_source.setIndicators(true);
							_source.setUIEnabled(_showOptionsDialog);
							// Feeder modes turn on automatic feeding and a transfer count of -1,
							// which in TWAIN asks for every page the feeder holds; a flatbed gets
							// exactly one transfer.
							if (getFeeder() == Feeder.Duplex || getFeeder() == Feeder.Simplex) {
								_source.setFeederEnabled(true);
								_source.setAutoFeed(true);
								_source.setTransferCount(-1);
							}
							else {
								_source.setTransferCount(1);
								_source.setFeederEnabled(false);
								_source.setAutoFeed(false);
							}
							_source.setDuplexEnabled(getFeeder() == Feeder.Duplex); 
							// The do-while acquires at least one page even when the device has
							// nothing pending.
							do {
								logger.debug("acquiring image from jtwain scanner"); 
								BufferedImage img = _source.acquireImageAsBufferedImage();
								logger.debug("acquired image from jtwain scanner");
								callback.newImage(new ImageData.BufferedImageData(img, null), true);
							} while (_source.hasMoreImages());
							// TRUE on the queue marks success; on failure the Throwable itself is
							// put there, logged through the import processor and rethrown.
							queue.put(Boolean.TRUE);
						}
						catch (Throwable e) {
							queue.put(e);
							_importProcessor.logFatalError("Scanning Error", "error in jtwain scanning thread", e);
							throw ExceptionPropagator.throwUnchecked(e);
						}
						finally {
							try {
								_source.close();
							}
							catch (Exception e) {
								// ignore
							}
						}
						return null;
					}
				});
			}
		});
		// A Throwable is rethrown unchecked, TRUE ends normally, and anything else is reported as
		// an unexpected response.
		Object result = queue.take();
		if (result instanceof Throwable) {
			throw ExceptionPropagator.throwUnchecked((Throwable) result);
		}
		else if (result instanceof Boolean && (Boolean) result) {
			return;
		}
		else {
			throw new RuntimeException("unexpected response " + result);
		}
	}

	@Override
	public String getName() {
		// A source named "Scanner A" is listed as "Scanner A (jtwain)".
		return _name + " (jtwain)";
	}

}
