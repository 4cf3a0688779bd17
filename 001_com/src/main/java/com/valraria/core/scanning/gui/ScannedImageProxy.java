package com.valraria.core.scanning.gui;

import com.valraria.client.tools.SessionIdProvider;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.device.ImageReaderWriter;
import com.valraria.util.guice.Directories;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import net.model3.guice.DependencyInjector;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.File;

/**
 * The image of a ScannedImage. It is read from the image's local file when that is readable (an
 * encrypted one is not) or from its copy in the upload queue, else from the local cache, into
 * which it is downloaded from the image server. On the event thread a missing image is downloaded
 * in the background and a placeholder is shown meanwhile; other threads (printing, listeners)
 * download it at once.
 */
public class ScannedImageProxy extends AbstractImageProxy {

	/** Told when the image becomes available or changes; it may be called off the event thread. */
	public interface ProxyListener {
		void imageHasChanged();
	}

	private static final Logger logger = LoggerHelper.getLogger();
	private static final ExecutorService downloader = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "ImageDownloader");
		thread.setDaemon(true);
		return thread;
	});

	private final ScannedImage _scannedImage;
	private final List<ProxyListener> _listeners = new CopyOnWriteArrayList<ProxyListener>();
	private boolean _downloadScheduled;
	/** Set when the server had no image or the download failed; only scheduleDownload tries again. */
	private volatile boolean _downloadFailed;

	public ScannedImageProxy(ScannedImage scannedImage) {
		_scannedImage = scannedImage;
	}

	public ScannedImage getScannedImage() {
		return _scannedImage;
	}

	public void addListener(ProxyListener listener) {
		_listeners.add(listener);
	}

	public void removeListener(ProxyListener listener) {
		_listeners.remove(listener);
	}

	/** Queues a background download into the local cache unless the image is cached or queued. */
	public synchronized void scheduleDownload() {
		if (_downloadScheduled || getCacheFile().exists()) {
			return;
		}
		_downloadScheduled = true;
		downloader.execute(this::download);
	}

	void download() {
		try {
			byte[] data = DependencyInjector.getInstance(HttpImageProvider.class).downloadImageData(
					DependencyInjector.getInstance(SessionIdProvider.class).get(),
					_scannedImage.getBatch().getId(), _scannedImage.getId(), _scannedImage.getVersion());
			if (data == null) {
				logger.warn("the image server has no {}", getQualifiedName());
				_downloadFailed = true;
			} else {
				// Written aside and moved in, so a reader never sees half a file.
				java.io.File cacheFile = getCacheFile();
				cacheFile.getParentFile().mkdirs();
				java.io.File part = new java.io.File(cacheFile.getPath() + ".part");
				Files.write(part.toPath(), data);
				Files.move(part.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				_downloadFailed = false;
			}
		} catch (Exception e) {
			logger.error("downloading " + getQualifiedName() + " failed", e);
			_downloadFailed = true;
		} finally {
			synchronized (this) {
				_downloadScheduled = false;
			}
		}
		for (ProxyListener listener : _listeners) {
			listener.imageHasChanged();
		}
	}

	/** The cached copy, named batch-image-version like the image server names it. */
	java.io.File getCacheFile() {
		return new java.io.File(DependencyInjector.getInstance(Directories.class).config().asFile(), "cache/images/" + _scannedImage.getBatch().getId() + "-"
				+ _scannedImage.getId() + "-" + _scannedImage.getVersion() + ".tiff");
	}

	@Override
	protected BufferedImage loadImage() {
		// The local file, else the copy still waiting in the upload queue (named like the cache file).
		File queuedFile = DependencyInjector.getInstance(Directories.class).scannedImageUploadQueue().file(getCacheFile().getName());
		for (File localFile : new File[] { _scannedImage.getImageFile(), queuedFile }) {
			if (localFile.exists()) {
				BufferedImage image = read(localFile);
				if (image != null) {
					return image;
				}
			}
		}
		java.io.File cacheFile = getCacheFile();
		if (!cacheFile.exists() && !_downloadFailed) {
			if (SwingUtilities.isEventDispatchThread()) {
				scheduleDownload();
			} else {
				download();
			}
		}
		return cacheFile.exists() ? read(new File(cacheFile)) : null;
	}

	BufferedImage read(File file) {
		try {
			return ImageReaderWriter.instance.get().loadImage(file);
		} catch (RuntimeException e) {
			logger.debug("cannot read {}: {}", file, e.getMessage());
			return null;
		}
	}

	@Override
	protected String getPlaceholderText() {
		return _downloadFailed ? "No image" : "Loading...";
	}

	@Override
	public String getCaption() {
		return "Page " + _scannedImage.getPageNumber();
	}

	@Override
	public String getQualifiedName() {
		return "ScannedImage " + _scannedImage.getBatch().getId() + "-" + _scannedImage.getId() + "-" + _scannedImage.getVersion();
	}

	@Override
	public boolean visible() {
		return _scannedImage.isVisible();
	}

	@Override
	public Object getReferent() {
		return _scannedImage;
	}
}
