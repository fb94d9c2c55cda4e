package com.jallafen.android.common.utils;

import com.lorretor.android.util.FZLog;

public class UnhandledError {

    /**
     * Logs the message, then throws it as a RuntimeException.
     */
    public static void throwRuntimeException(String message) {
        FZLog.e("UnhandledError", message);
        throw new RuntimeException(message);
    }
}
