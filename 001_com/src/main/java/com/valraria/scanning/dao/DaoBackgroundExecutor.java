package com.valraria.scanning.dao;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/**
 * Runs DAO work of the screens off the event dispatch thread. Each task gets its own pooled thread
 * and starts once the task submitted before it has finished, so quick saves reach the server in
 * submission order. A task that is still running after ORDER_WAIT_SECONDS (an import, an open
 * dialog, the parent of a nested task) no longer holds back the tasks behind it.
 */
public class DaoBackgroundExecutor {

	static final long ORDER_WAIT_SECONDS = 3;
	private static final Logger logger = LoggerHelper.getLogger();
	private static final AtomicInteger threadCount = new AtomicInteger();
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "DaoBackgroundExecutor-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});
	private static CountDownLatch lastTaskDone = new CountDownLatch(0);

	/**
	 * Returns at once; the task runs on a background thread and anything it throws is logged.
	 */
	public static synchronized void executeInGuiBackground(final Runnable task) {
		final CountDownLatch previousDone = lastTaskDone;
		final CountDownLatch done = new CountDownLatch(1);
		lastTaskDone = done;
		pool.execute(() -> {
			try {
				previousDone.await(ORDER_WAIT_SECONDS, TimeUnit.SECONDS);
				task.run();
			} catch (Throwable t) {
				logger.error("background task failed", t);
			} finally {
				done.countDown();
			}
		});
	}
}
