package com.jallafen.android.common.responses;

/**
 * Receives a request's result, or its error.
 */
public interface RequestReceiver<T, E> {
    void onObjectReceived(T object);

    void onErrorReceived(E error);
}
