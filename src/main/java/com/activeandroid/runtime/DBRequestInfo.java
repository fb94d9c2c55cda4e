/*
 * Holds a request's name, which is logged when the request throws, and its priority, which
 * DBRequestQueue maps to a thread priority.
 */
package com.activeandroid.runtime;

/**
 * The name and priority of a queued database request.
 */
public class DBRequestInfo {
	private final String mName;
	private final int mPriority;

	private DBRequestInfo(String name, int priority) {
		mName = name;
		mPriority = priority;
	}

	public static DBRequestInfo create(String name, int priority) {
		return new DBRequestInfo(name, priority);
	}

	/**
	 * Used by DBRequest's no-argument constructor; normal priority makes the request run at
	 * background thread priority.
	 */
	public static DBRequestInfo createFetch() {
		return new DBRequestInfo("fetch", DBRequest.PRIORITY_NORMAL);
	}

	public String getName() {
		return mName;
	}

	public int getPriority() {
		return mPriority;
	}
}
