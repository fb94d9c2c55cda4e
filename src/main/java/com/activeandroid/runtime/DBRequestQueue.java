package com.activeandroid.runtime;

import android.os.Process;

import com.activeandroid.util.AALog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread running its requests in order (FIFO). A request that throws is logged and the
 * queue goes on.
 */
public class DBRequestQueue extends Thread {
	private final LinkedBlockingQueue<DBRequest> mRequests = new LinkedBlockingQueue<>();
	private volatile boolean mQuit;

	public DBRequestQueue(String name) {
		super(name);
		setDaemon(true);
	}

	public void add(DBRequest request) {
		mRequests.add(request);
	}

	/**
	 * Stops after the running request; requests still waiting are dropped.
	 */
	public void quit() {
		mQuit = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!mQuit) {
			DBRequest request;
			try {
				request = mRequests.take();
			} catch (InterruptedException e) {
				continue;
			}
			Process.setThreadPriority(request.getDBRequestInfo().getPriority() >= DBRequest.PRIORITY_HIGH
					? Process.THREAD_PRIORITY_DEFAULT : Process.THREAD_PRIORITY_BACKGROUND);
			try {
				request.run();
			} catch (Throwable t) {
				AALog.e("DB request failed: " + request.getDBRequestInfo().getName(), t);
			}
		}
	}
}
