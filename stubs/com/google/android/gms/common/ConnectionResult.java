package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult (Play services are not served here). */
public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
