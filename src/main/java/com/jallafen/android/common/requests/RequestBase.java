package com.jallafen.android.common.requests;

import com.jallafen.android.common.utils.MainThreadExecutor;

/**
 * Base of the request classes: results are handed to receivers on the main thread.
 */
public class RequestBase {

    public static void processOnForeground(Runnable runnable) {
        MainThreadExecutor.getInstance().execute(runnable);
    }
}
