/*
 * Loads the current user's notifications through UserRequest, sorts them by their natural order,
 * counts the unread ones and hands the list to the adapter base. The constructor starts a load
 * immediately with no callback. Later calls to refresh can pass a runnable that runs once the
 * request answers.
 */
package com.jallafen.android.common.adapters;

import com.activeandroid.interfaces.CollectionReceiver;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.Collections;
import java.util.List;

public class NotificationAdapter extends PowerObjectViewAdapter<List<NotificationObject>, NotificationObject, NotificationView> {

    private int mUnreadCount = 0;

    public NotificationAdapter() {
        super(NotificationView.class);

        refresh(null);
    }

    public void refresh(final Runnable doneRunnable) {
        // getUnreadCount reads 0 while a request is pending.
        mUnreadCount = 0;
        UserRequest.getUserNotifications(new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(List<NotificationObject> object) {
                // A null result keeps the previously set objects, but the unread count stays at
                // the 0 set above.
                if (object != null) {
                    Collections.sort(object);

                    mUnreadCount = 0;
                    for (NotificationObject notificationObject : object) {
                        if (!notificationObject.isRead()) {
                            mUnreadCount++;
                        }
                    }

                    setObjects(object);
                    notifyDataSetChanged();
                }

                // The callback runs whether or not a list arrived, so callers can always end a
                // pull-to-refresh or similar wait.
                if (doneRunnable != null) {
                    doneRunnable.run();
                }
            }
        });
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
