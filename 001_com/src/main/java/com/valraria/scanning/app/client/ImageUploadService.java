package com.valraria.scanning.app.client;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.core.localcacheclient.HttpImageProvider;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;
import com.valraria.util.guice.Directories;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.model3.guice.LifeCycleListeners;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.File;

/**
 * Upload queue of scanned images. queue() stores the bytes as "batch-image-version.tiff" in
 * Directories.scannedImageUploadQueue() and returns; a background thread sends each file to the
 * upstream image server and deletes it once the server has it. Files left by an earlier run are
 * sent too. A failed upload stays queued and is tried again after RETRY_SECONDS.
 */
@Singleton
public class ImageUploadService implements LifeCycleListeners.Config {

	static final String EXTENSION = ".tiff";
	static final long RETRY_SECONDS = 30;
	private static final Logger logger = LoggerHelper.getLogger();

	@Inject
	Directories _directories;
	@Inject
	HttpImageProvider _imageProvider;
	@Inject
	UpStreamServerUrlProvider _upStreamServerUrlProvider;
	@Inject
	SessionIdProvider _sessionIdProvider;

	private final Semaphore _wakeUp = new Semaphore(0);
	private Thread _uploader;
	private final Object _sending = new Object();

	public void queue(Long batchId, Long scannedImageId, int version, byte[] imageBytes) {
		String name = batchId + "-" + scannedImageId + "-" + version + EXTENSION;
		Path target = Paths.get(_directories.scannedImageUploadQueue().getCanonicalPath(), name);
		Path part = target.resolveSibling(name + ".part");
		try {
			// Written under another name first, so the uploader never reads a half-written file.
			Files.write(part, imageBytes);
			Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		startUploader();
	}

	@Override
	public void configComplete() {
		startUploader();
	}

	synchronized void startUploader() {
		if (_uploader == null) {
			_uploader = new Thread(this::uploadLoop, "ImageUploadService");
			_uploader.setDaemon(true);
			_uploader.start();
			// what is still queued when the program ends (ImportProcessorDemo exits right after
			// its import) is sent before it goes
			Runtime.getRuntime().addShutdownHook(new Thread(this::uploadQueuedFiles, "ImageUploadService-exit"));
		}
		_wakeUp.release();
	}

	void uploadLoop() {
		while (true) {
			try {
				_wakeUp.drainPermits();
				if (uploadQueuedFiles()) {
					_wakeUp.acquire();
				} else {
					_wakeUp.tryAcquire(RETRY_SECONDS, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				logger.error("image upload loop failed", t);
			}
		}
	}

	/**
	 * Sends the queued files, oldest first. Returns false when something is left for a later try.
	 * One sender at a time: the uploader thread, or the shutdown hook at exit.
	 */
	boolean uploadQueuedFiles() {
		synchronized (_sending) {
			String sessionId = _sessionIdProvider.get();
			if (sessionId == null || _upStreamServerUrlProvider.get() == null) {
				return false;
			}
			List<File> files = _directories.scannedImageUploadQueue().files();
			files.removeIf(f -> !f.getName().endsWith(EXTENSION));
			files.sort(Comparator.comparingLong(f -> f.asFile().lastModified()));
			for (File file : files) {
				String[] ids = file.getName().substring(0, file.getName().length() - EXTENSION.length()).split("-");
				try {
					_imageProvider.uploadImageData(sessionId, Long.parseLong(ids[0]), Long.parseLong(ids[1]), Integer.parseInt(ids[2]), file.readBytes());
					file.delete();
					logger.debug("uploaded {}", file.getName());
				} catch (Exception e) {
					logger.warn("upload of {} failed, will retry", file.getName(), e);
					return false;
				}
			}
			return true;
		}
	}
}
