package com.lorretor.android.powercookiemonster;

/** Class used to configure settings for Fuzz Libs **/
public class FuzzyConfig {
	
	/**
	 * Public static and mutable, so it is one process-wide switch.
	 */
	public static boolean DEBUG_ON = false;
	
}
