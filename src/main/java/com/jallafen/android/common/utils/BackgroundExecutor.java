/*
 * Runs submitted work on one shared cached thread pool, wrapped by Guava so callers get a
 * ListenableFuture they can attach follow-up work to.
 */
package com.jallafen.android.common.utils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Runs work (database, parsing, cookie sync) off the main thread on a shared pool.
 */
public final class BackgroundExecutor {

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so submissions
     * never wait behind each other.
     */
    private static final ListeningExecutorService sExecutor =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

    public static ListenableFuture<?> processOnBackground(Runnable runnable) {
        // Anything the work throws is held in the returned future instead of reaching the caller.
        return sExecutor.submit(runnable);
    }

    public static <T> ListenableFuture<T> processOnBackground(Callable<T> callable) {
        return sExecutor.submit(callable);
    }
}
