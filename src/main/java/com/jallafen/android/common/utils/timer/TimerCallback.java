/*
 * Receives a HandlerTimer's start, stop and tick events.
 */
package com.jallafen.android.common.utils.timer;

public interface TimerCallback {
    void onStart();

    void onStop();

    void onTick();
}
