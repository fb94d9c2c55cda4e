/*
 * Holds one process-wide filtering flag and dispatches filteringSignal only when the flag's value
 * actually changes; PowerObjectViewFilterAdapter sets it true when a filter starts and false when
 * that filter's result is applied.
 */
package com.jallafen.android.common.adapters;

import com.jallafen.android.common.utils.events.Signal;

import java.util.ArrayList;

public class FilterModel {

    public static final FilterModel instance = new FilterModel();
    private ArrayList<Runnable> callbacks = new ArrayList<>();
    private boolean filtering;

    public final Signal filteringSignal = new Signal();

    private FilterModel() {
    }

    public boolean isFiltering() {
        return filtering;
    }

    public void setFiltering(boolean filtering) {
        // Setting the same value again dispatches nothing, so listeners see only real transitions.
        if (this.filtering != filtering) {
            this.filtering = filtering;

            filteringSignal.dispatch();
        }
    }
}
