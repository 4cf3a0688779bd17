// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.google.inject.Singleton;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * Runs tasks on daemon background threads. A task runs under its name as the thread name; an
 * exception it throws is logged.
 */
@Singleton
public class ThreadScheduler {
	static final Logger logger = LoggerHelper.getLogger();

	static final ThreadFactory DaemonThreads = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	};

	final ExecutorService _pool = Executors.newCachedThreadPool(DaemonThreads);
	final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(DaemonThreads);

	/** Runs the task now, on a background thread. */
	public void submit(final String name, final Runnable task) {
		_pool.execute(new Runnable() {
			@Override
			public void run() {
				Thread thread = Thread.currentThread();
				String previousName = thread.getName();
				thread.setName(name);
				try {
					task.run();
				} catch (Throwable e) {
					logger.error("task {} failed", name, e);
				} finally {
					thread.setName(previousName);
				}
			}
		});
	}

	/** Runs the task once, after the delay. */
	public void schedule(final String name, TimeDuration delay, final Runnable task) {
		_timer.schedule(new Runnable() {
			@Override
			public void run() {
				submit(name, task);
			}
		}, delay.inMillis(), TimeUnit.MILLISECONDS);
	}

	/** Runs the task after each period, the next period starting when a run ends. */
	public void scheduleRepeating(final String name, final TimeDuration period, final Runnable task) {
		schedule(name, period, new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					scheduleRepeating(name, period, task);
				}
			}
		});
	}
}
