package com.lorretor.android.common;

import android.content.Context;

/**
 * Holds the application context for helpers that are called without one.
 */
public class GlobalContext {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
