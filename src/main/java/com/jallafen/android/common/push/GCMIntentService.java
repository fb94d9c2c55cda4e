/*
 * Turns each received push message into a stacked system notification. onHandleIntent runs on the
 * IntentService worker thread and passes on only non-empty messages of the plain message type.
 * sendNotification wraps the extras in a DSInnerNotification and redirects the same intent to
 * MainActivity with the URL. It then merges the message into the DSNotification kept in
 * NotificationDataCache under a key derived from the intent. Messages sharing a key share one
 * notification id, so each new one replaces the shown one with an updated count and joined text.
 */
package com.jallafen.android.common.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

    private final static String TAG = GCMIntentService.class.getSimpleName();

    private NotificationManager mManager;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	FZLog.d(TAG, "Intent: " + intent.getExtras());
                DSInnerNotification notification = new DSInnerNotification(extras);           
                sendNotification(intent, notification);
            }
        }
    }

    private void sendNotification(Intent appIntent, DSInnerNotification notification) {
        mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Pass the url along to MainActivity.
        appIntent.putExtra("notificationUrl", notification.getUrl());

        appIntent.setComponent(new ComponentName(this, MainActivity.class));
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A time-based request code makes each PendingIntent distinct, so an earlier
        // notification's intent, carrying its own notificationUrl, is not reused for this one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(),
                appIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentText(notification.getMessage())
                        .setContentTitle(notification.getTitle())
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        // Manage other notifications from saved data
        String notificationId = NotificationResponseHelper.getNotificationTypeForIntent(appIntent);
        // A key not yet cached gives null, and a new empty stack is started.
        DSNotification dsNotification = NotificationDataCache.getSharedInstance().getData().get(notificationId);

        if (dsNotification == null) {
            dsNotification = new DSNotification();
        }

        // False when an equal message is already stacked; the stack is still saved, but nothing is
        // posted again. Example: messages A then B under one key give count 2 and text A, newline,
        // B.
        boolean shouldNotify = dsNotification.addNotification(notification);
        int numMessages = dsNotification.getNotificationCount();
        String contentText = dsNotification.getContentText();

        mBuilder.setNumber(numMessages).setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        NotificationDataCache.getSharedInstance().put(notificationId, dsNotification);

        if (shouldNotify) {
            // Using the key's hash as the id makes the newest post for a key replace the earlier
            // one in the tray.
            mManager.notify(notificationId.hashCode(), mBuilder.build());
        }
    }
}
