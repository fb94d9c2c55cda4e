package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (crash reporting, not served here). There is no crash-reporting
 * service on this host, so the user tags go nowhere.
 */
public final class Crashlytics {

	public static void setUserIdentifier(String identifier) {
	}

	public static void setUserName(String name) {
	}
}
