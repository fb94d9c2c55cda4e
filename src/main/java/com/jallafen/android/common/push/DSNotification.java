package com.jallafen.android.common.push;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class used to help stack notifications based on type.
 */
public class DSNotification implements Serializable {

    private String mContentText ="";

    private ArrayList<DSInnerNotification> mStackedNotifications = new ArrayList<DSInnerNotification>();

    public DSNotification() {

    }

    /**
     * adds a notification to the notification stack
     * @param notificationObject the notification to add
     * @return True if the notification was processed/saved. False otherwise.
     */
    public boolean addNotification(DSInnerNotification notificationObject) {
        boolean success = false;

        if (!mStackedNotifications.contains(notificationObject)) {
            mStackedNotifications.add(notificationObject);

            // We need to build up our own custom string to be used as text.
            if (mStackedNotifications.size() > 1) {
                mContentText += "\n";
            }

            mContentText += notificationObject.getMessage();

            success = true;
        }

        return success;
    }

    public int getNotificationCount() {
        return mStackedNotifications.size();
    }

    public String getContentText() {
        return mContentText;
    }
}
