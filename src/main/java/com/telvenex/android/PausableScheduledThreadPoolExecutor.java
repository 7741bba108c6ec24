package com.telvenex.android;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The shared scheduler of the SDK's periodic tasks. While paused, due tasks wait and run once it
 * is resumed.
 */
public class PausableScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
	private static PausableScheduledThreadPoolExecutor executor = null;
	private boolean paused = false;

	private PausableScheduledThreadPoolExecutor(final int corePoolSize) {
		super(corePoolSize);
	}

	/**
	 * Gets the shared executor, creating it on first use.
	 */
	public static synchronized PausableScheduledThreadPoolExecutor getExecutor() {
		if(executor == null) {
			executor = new PausableScheduledThreadPoolExecutor(1);
		}
		return executor;
	}

	/**
	 * Shuts the shared executor down; the next getExecutor() creates a new one.
	 */
	public static synchronized void destroy() {
		if(executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	@Override
	protected void beforeExecute(final Thread thread, final Runnable task) {
		super.beforeExecute(thread, task);
		synchronized(this) {
			try {
				while(paused) {
					wait();
				}
			} catch (InterruptedException e) {
				thread.interrupt();
			}
		}
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}
}
