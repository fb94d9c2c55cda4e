/*
 * Runs each task later on the main thread through a Handler bound to the main looper; one shared
 * instance serves all callers.
 */
package com.jallafen.android.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posts work to the main looper, whichever thread hands it over.
 */
public class MainThreadExecutor implements Executor {

    private static MainThreadExecutor sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized MainThreadExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new MainThreadExecutor();
        }
        return sInstance;
    }

    @Override
    public void execute(Runnable runnable) {
        // Even when called on the main thread, the task is queued instead of run inline.
        mHandler.post(runnable);
    }
}
