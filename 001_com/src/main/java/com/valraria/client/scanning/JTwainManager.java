/*
 * Owns the single worker thread on which all TWAIN library calls run, and hands out
 * JTwainImageSource objects bound to it. The thread exists only when JTwain is enabled, meaning
 * the platform is Windows and the deploy property asks for it; otherwise getAllScanners returns an
 * empty list and shutdown does nothing. At construction the worker names itself, points the
 * library at AspriseJTwain.dll in the app home directory, and lists sources once to load it.
 * Callers block on each submitted task, and shutdown closes the source manager on that thread
 * before stopping it.
 */
package com.valraria.client.scanning;

import com.valraria.core.util.DeployEdgeProperties;
import com.valraria.util.guice.Directories;
import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.model3.lang.SystemX;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

@Singleton
public class JTwainManager {

	final Logger logger = LoggerHelper.getLogger();
	private ExecutorService _scanningExecutor;
	final DeployEdgeProperties _deployEdgeProperties;

	/**
	 * Start-up failures are logged rather than thrown, so the singleton is still created when the
	 * library cannot load.
	 */
	@Inject
	private JTwainManager(final Directories directories, final DeployEdgeProperties deployEdgeProperties) {
		_deployEdgeProperties = deployEdgeProperties;

		try {
			if (_scanningExecutor != null) return;

			if (!isJTwainEnabled()) return;
			_scanningExecutor = Executors.newSingleThreadExecutor();

			invokeOnScanningThreadAndWait(new Runnable() {
				@Override
				public void run() {
					// The system property limits this setup to once per JVM, even if another
					// instance is built.
					String key = JTwainImageSource.class.getName() + "-init";
					if (System.getProperty(key) != null) return;
					System.setProperty(key, "done");
					Thread thread = Thread.currentThread();
					thread.setName("JTwain-" + thread.getId());
					SourceManager.setLibraryPath(directories.appHome().file("AspriseJTwain.dll").getCanonicalPath());
					// Listing sources forces the native library to load now; a missing DLL shows
					// up as UnsatisfiedLinkError and is only logged at info level.
					try {
						SourceManager.instance().getAllSources();
					} catch (Exception x) {
						logger.info(x);
					} catch (UnsatisfiedLinkError ule) {
						logger.info("Unsatisfied link error | {}", ule.getMessage());
					}
				}
			});
		} catch (Exception x) {
			logger.error("error starting up jtwain scanner", x);
		}
	}

	/**
	 * Blocks the caller until the task finishes; any failure, including one thrown by the task,
	 * comes back wrapped in a RuntimeException.
	 */
	protected void invokeOnScanningThreadAndWait(final Runnable runnable) {
		Future<Object> future = _scanningExecutor.submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				runnable.run();
				return null;
			}
		});
		try {
			future.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected <T> T invokeOnScanningThreadAndWait(final Callable<T> callable) {
		Future<T> future = _scanningExecutor.submit(callable);
		try {
			return future.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public List<JTwainImageSource> getAllScanners() {
		if (!isJTwainEnabled()) {
			logger.debug("jtwain scanners are disabled");
			return Collections.emptyList();
		}
		// Errors while listing sources are logged, and the sources collected so far are returned
		// instead of failing.
		return invokeOnScanningThreadAndWait(new Callable<List<JTwainImageSource>>() {
			@Override
			public List<JTwainImageSource> call() throws Exception {
				List<JTwainImageSource> sources = new ArrayList<JTwainImageSource>();
				try {
					for (Source s : SourceManager.instance().getAllSources()) {
						sources.add(new JTwainImageSource(JTwainManager.this, s, s.getSourceName()));
					}
				} catch (UnsatisfiedLinkError ule) {
					logger.error("unable to load jtwain dll will continue without it no scanning devices will be supported", ule);
				} catch (Exception e) {
					logger.error("unable to load jtwain", e);
				}
				return sources;
			}
		});
	}

	public boolean isJTwainEnabled() {
		return SystemX.isWindows() && _deployEdgeProperties.getUseJtwain();
	}

	public void shutdown() {
		// the executor only exists when jtwain was enabled at startup
		if (_scanningExecutor == null) return;
		// The source manager is closed and unloaded on the scanning thread, where it was loaded;
		// nulling the executor afterwards makes a second shutdown return at once.
		invokeOnScanningThreadAndWait(new Runnable() {
			@Override
			public void run() {
				SourceManager.closeSourceManager();
				SourceManager.unloadSourceManager();
			}
		});
		_scanningExecutor.shutdown();
		_scanningExecutor = null;
	}
}
