package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager. There is no Facebook service on this host: a
 * sign-in attempt reports an error to the registered callback, and nobody is ever signed in.
 */
public final class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		if (callback != null) {
			callback.onError(new FacebookException("Facebook sign-in is not available"));
		}
	}

	public void logOut() {
	}
}
