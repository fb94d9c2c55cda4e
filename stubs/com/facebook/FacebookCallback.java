package com.facebook;

/** Stand-in for the Facebook SDK's FacebookCallback (result of a Facebook sign-in). */
public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
