package com.lorretor.android.network;

/**
 * A successful answer: its body after the request's preprocessors.
 */
public class RequestResponse<T> {

	private final T mData;

	public RequestResponse(T data) {
		mData = data;
	}

	public T getData() {
		return mData;
	}
}
