/*
 * Publishes named messages to observers within the process. Each observer is held weakly as a map
 * key together with the set of message ids it listens to; register and unregister edit that set,
 * and trigger walks all observers and synchronously calls those whose set holds the id.
 */
package com.jallafen.android.common.services;

import android.util.Log;

import com.google.common.collect.MapMaker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class Messenger {
    public interface Observer {
        public void handleMessage(String id, Map<String, ?> payload);
    }

    private static Messenger instance = null;

    private static final String TAG = Messenger.class.getSimpleName();

    public synchronized static Messenger getInstance() {
        if (instance == null) {
            instance = new Messenger();
            Log.i(TAG, "Messenger");
        }
        return instance;
    }

    /**
     * Weak keys let an observer nothing else references be collected and drop out; Guava's weak
     * keys also compare observers by identity rather than equals.
     */
    private final ConcurrentMap<Observer, HashSet<String>> observers;

    private Messenger() {
        observers = new MapMaker().weakKeys().makeMap();
    }

    /**
     * Ignores null or empty ids and null observers; putIfAbsent makes concurrent first
     * registrations of one observer share one set.
     */
    public void register(String messageId, Observer observer) {
        if (messageId == null || observer == null || messageId.length() < 1) { return; }
        HashSet<String> fresh = new HashSet<String>();
        HashSet<String> messages = observers.putIfAbsent(observer, fresh);
        if (messages == null) { messages = fresh; }
        // Each set is guarded by its own lock, which unregister and trigger also take.
        synchronized (messages) { messages.add(messageId); }
    }

    public void unregister(String messageId, Observer observer) {
        if (messageId == null || observer == null || messageId.length() < 1) { return; }
        HashSet<String> messages = observers.get(observer);
        if (messages != null) {
            synchronized (messages) { messages.remove(messageId); }
        }
    }

    /**
     * Drops the observer from every message at once.
     */
    public void unregister(Observer observer) {
        if (observer == null) { return; }
        observers.remove(observer);
    }

    public void trigger(String messageId) {
        trigger(messageId, null);
    }

    /**
     * Handlers run on the triggering thread, outside the set's lock; payload may be null.
     */
    public void trigger(String messageId, Map payload) {
        Iterator it = observers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            HashSet<String> observer_message_ids = (HashSet<String>)pairs.getValue();
            Observer observer = (Observer) pairs.getKey();
            boolean registered;
            synchronized (observer_message_ids) { registered = observer_message_ids.contains(messageId); }
            if (registered) {
                observer.handleMessage(messageId, payload);
            }
        }
    }
}
