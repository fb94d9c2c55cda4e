package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' AppIndex (app indexing, not served here). There is no
 * indexing service on this host: an action is reported only when the client is connected, which
 * it never is here.
 */
public final class AppIndex {

	public static final Api API = new Api("AppIndex.API");

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	public static final class AppIndexApi {

		/** Returns whether the action was handed to the service. */
		public boolean start(GoogleApiClient client, Action action) {
			return client.isConnected();
		}
	}
}
