package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient. There is no Play services process to
 * connect to; the client only holds the APIs it was built with.
 */
public class GoogleApiClient {

	private final List<Api> apis;
	private boolean connected;

	GoogleApiClient(List<Api> apis) {
		this.apis = apis;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Starts connecting; with no Play services process here, the client never gets connected. */
	public void connect() {
	}

	public void disconnect() {
		connected = false;
	}

	public static class Builder {

		private final List<Api> apis = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
