package com.lorretor.android.network;

/**
 * Hears once, on the main thread, how a request ended.
 */
public interface RequestCallback<T extends RequestResponse> {

	/**
	 * On success response holds the data and throwable and error are null. On failure response is
	 * null, throwable is the Volley error and error the body the server sent (else the error's
	 * message).
	 */
	void done(T response, Throwable throwable, String error);
}
