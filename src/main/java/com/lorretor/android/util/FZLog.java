package com.lorretor.android.util;

import android.util.Log;

/**
 * Logging. Debug lines and throwable traces are written only in debug mode (FZConfig); errors
 * always. Nothing here rethrows.
 */
public class FZLog {

	public static void d(String tag, String msg) {
		if (FZConfig.isDebugMode())
			Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** Logs the throwable as an error; it is not rethrown. */
	public static void eThrow(String tag, Throwable throwable) {
		Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
	}

	/** Logs the throwable's trace in debug mode. */
	public static void throwable(String tag, Throwable throwable) {
		if (FZConfig.isDebugMode())
			Log.w(tag, throwable);
	}
}
