package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (the Facebook sign-in service, not served here).
 * There is no Facebook service on this host, so there is nothing to set up.
 */
public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
