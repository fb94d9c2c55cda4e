package com.activeandroid.manager;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.runtime.DBRequestQueue;

/**
 * Owns the one background queue that every manager shares, and the main-thread handler that
 * results are posted to.
 */
public class DBManagerRuntime {
	private static DBRequestQueue sQueue;
	private static Handler sHandler;

	/**
	 * The queue, started on first use and again after quit().
	 */
	static synchronized DBRequestQueue getQueue() {
		if (sQueue == null) {
			sQueue = new DBRequestQueue("DBRequestQueue");
			sQueue.start();
		}
		return sQueue;
	}

	static synchronized void processOnForeground(Runnable runnable) {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		sHandler.post(runnable);
	}

	/**
	 * Stops the queue; requests not yet started are dropped. The next request starts a new one.
	 */
	public static synchronized void quit() {
		if (sQueue != null) {
			sQueue.quit();
			sQueue = null;
		}
	}

	/**
	 * Replaces the queue with a new one, e.g. after the database file has been swapped.
	 */
	public static synchronized void restartManagers() {
		quit();
		getQueue();
	}
}
