package com.facebook;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken. Nobody is signed in through Facebook here, so
 * there is never a current token.
 */
public final class AccessToken {

	private final String token;
	private final Set<String> permissions;

	AccessToken(String token, Set<String> permissions) {
		this.token = token;
		this.permissions = permissions;
	}

	/** Always null: no Facebook sign-in happens on this host. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
