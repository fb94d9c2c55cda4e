package com.lorretor.android.util;

/**
 * Library-wide settings. Debug mode is on until the app turns it off.
 */
public class FZConfig {

	private static volatile boolean sDebugMode = true;

	/** In debug mode FZLog also writes its debug lines and traces. */
	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return sDebugMode;
	}
}
