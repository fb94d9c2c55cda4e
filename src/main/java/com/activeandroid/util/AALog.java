/*
 * Writes errors to the Android log under one tag unless setEnabled(false) was called.
 */
package com.activeandroid.util;

import android.util.Log;

/**
 * The ORM's log; silent once disabled.
 */
public final class AALog {
	private static final String TAG = "ActiveAndroid";
	/**
	 * Starts enabled, so errors are logged by default.
	 */
	private static boolean sEnabled = true;

	private AALog() {
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void e(String msg, Throwable t) {
		if (sEnabled) {
			Log.e(TAG, msg, t);
		}
	}
}
