package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: names a service a GoogleApiClient may use. */
public final class Api {

	final String name;

	public Api(String name) {
		this.name = name;
	}
}
