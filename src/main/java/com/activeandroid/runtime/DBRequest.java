package com.activeandroid.runtime;

/**
 * Database work for the shared queue (SingleDBManager.getSharedInstance().getQueue() or a
 * manager's processOnBackground). Requests run one at a time in the order they were added; the
 * priority only sets the thread priority while the request runs.
 */
public abstract class DBRequest implements Runnable {
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_UI = 3;

	private final DBRequestInfo mDBRequestInfo;

	public DBRequest() {
		this(DBRequestInfo.createFetch());
	}

	public DBRequest(DBRequestInfo info) {
		mDBRequestInfo = info;
	}

	public DBRequestInfo getDBRequestInfo() {
		return mDBRequestInfo;
	}

	@Override
	public abstract void run();
}
