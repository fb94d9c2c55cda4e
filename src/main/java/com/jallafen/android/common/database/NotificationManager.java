/*
 * Reads notifications already stored in the local database through a shared DBManager;
 * requestObject is empty, so nothing is fetched remotely here. fetchNotifications loads every
 * stored notification, newest time first, as a background DBRequest, but only while a user is
 * logged in.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.NotificationObject;

import java.util.List;

public class NotificationManager extends DBManager<NotificationObject> {

    private static NotificationManager manager;

    public static NotificationManager getSharedInstance() {
        if (manager == null) {
            manager = new NotificationManager();
        }
        return manager;
    }

    public NotificationManager() {
        super(NotificationObject.class);
    }

    @Override
    public void requestObject(ObjectReceiver<NotificationObject> objectReceiver, Object... uid) {}

    public void fetchNotifications(final CollectionReceiver<NotificationObject> notificationObjectCollectionReceiver) {
        processOnBackground(new DBRequest(DBRequestInfo.createFetch()) {
            @Override
            public void run() {
                final List<NotificationObject> notificationObjects;
                if (UserInfoCache.isLoggedIn()) {
                    notificationObjects = new Select().from(mObjectClass).orderBy("time DESC").execute();
                } else {
                    // A logged-out user gets null rather than an empty list, so receivers must
                    // handle null.
                    notificationObjects = null;
                }
                if (notificationObjectCollectionReceiver != null) {
                    // Called directly from the background request rather than through
                    // processOnForeground, so the receiver runs off the main thread.
                    notificationObjectCollectionReceiver.onCollectionReceived(notificationObjects);
                }
            }
        });
    }
}
