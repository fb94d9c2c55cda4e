package com.jallafen.android.common.utils.events;

import java.util.ArrayList;

/**
 * A list of listeners that dispatch() runs, in the order they were added.
 */
public class Signal {

    private final ArrayList<Runnable> mListeners = new ArrayList<>();

    public synchronized void add(Runnable listener) {
        mListeners.add(listener);
    }

    public void dispatch() {
        ArrayList<Runnable> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
