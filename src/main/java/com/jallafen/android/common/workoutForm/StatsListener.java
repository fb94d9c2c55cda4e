package com.jallafen.android.common.workoutForm;

/**
 * Told when the current workout's stats change.
 */
public interface StatsListener {
    void updateLogStats();
}
