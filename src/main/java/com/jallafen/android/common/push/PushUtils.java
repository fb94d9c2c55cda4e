/*
 * Keeps the device's GCM registration in step with the user's push setting. checkPushRegistration
 * reads the saved registration id and app version from StaticPrefs. If push is enabled and either
 * is stale it starts GCMRegistrationTask, and if push is disabled it starts GCMDeregistrationTask.
 * Each task makes the blocking GCM call in the background and saves or clears the prefs on
 * success. On an IOException it posts a fresh task on mHandler with double the delay until the
 * limit is passed, and then clears the prefs.
 */
package com.jallafen.android.common.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.util.AppUtils;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushUtils {

    final static String TAG = PushUtils.class.getSimpleName();

    /**
     * Bound to the Looper of the thread that first loads this class; every retry is posted to it.
     */
    private static Handler mHandler = new Handler();

    public static void checkPushRegistration() {
        if (playServicesAreAvailable()) {
            String registrationId = StaticPrefs.getString("registration_id", "");
            int registeredVersion = StaticPrefs.getInt("appVersion", 0);
            // Stays false when no user settings are cached, which leads to deregistering.
            boolean pushEnabled = false;

            if (UserSettingsCache.getSharedInstance().hasData()) {
                pushEnabled = UserSettingsCache.getSharedInstance().getData().isPush_notifications();
            }

            // An empty saved id, or a saved version different from the running one, triggers
            // registration; with push enabled and both current, nothing is done.
            if (pushEnabled &&
                    (registrationId.isEmpty() ||
                    registeredVersion != AppUtils.getAppVersion(Application.getInstance()))){
                register();
            }
            else if (!pushEnabled) {
                deregister();
            }
        }
    }

    private static boolean playServicesAreAvailable() {
        Context context = Application.getInstance();

        // Check device for Play Services APK.

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return (resultCode == ConnectionResult.SUCCESS);
    }

    private static void register() {
        Long waitTime = 500l;
        // The 500 ms does not delay this attempt; it only seeds the doubling, so the first retry
        // waits 1000 ms.
        new GCMRegistrationTask().execute(waitTime);
    }

    public static void deregister() {
        Long waitTime = 500l;
        new GCMDeregistrationTask().execute(waitTime);
    }

    private static class GCMRegistrationTask extends AsyncTask<Long, Void, String> {
        private boolean success = false;
        private Long mWaitTime = 0l;

        @Override
        protected String doInBackground(Long... params) {
            String msg = "";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Application.getInstance());
                String regid = gcm.register(Application.getResourceString(R.string.auth_gcm_sender_id));
                msg = "Device registered";

                // The prefs are written only after both the GCM register call and this call return
                // without throwing.
                UserRequest.registerForPushNotifications(regid);
                StaticPrefs.putString("registration_id", regid);
                StaticPrefs.putInt("appVersion", AppUtils.getAppVersion(Application.getInstance()));

                success = true;
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                // Worked example: retries wait 1000, 2000 and so on up to 256000 ms; the attempt
                // run with 256000 sets 512000, which is past the limit, so at most ten attempts
                // run.
                mWaitTime = params[0]*2;
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            FZLog.d(PushUtils.TAG, result);

            if (!success && mWaitTime < 360000) {
                // Keep trying with increasing periods up to a maximum of 6 minutes
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FZLog.d(TAG, "Trying to send a push again with time: " + String.valueOf(mWaitTime));
                        new GCMRegistrationTask().execute(mWaitTime);
                    }
                }, mWaitTime);
            }
            else if (!success) {
                FZLog.e(TAG, "Could not register device! ");
                // Clearing the prefs makes the next checkPushRegistration with push enabled start
                // registering from scratch.
                StaticPrefs.putString("registration_id", "");
                StaticPrefs.putInt("appVersion", 0);
            }
        }
    }

    private static class GCMDeregistrationTask extends AsyncTask<Long, Void, String> {
        private boolean success = false;
        private Long mWaitTime = 0l;

        @Override
        protected String doInBackground(Long... params) {
            String msg = "";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Application.getInstance());
                gcm.unregister();
                msg = "Device unregistered";

                StaticPrefs.putString("registration_id", "");
                StaticPrefs.putInt("appVersion", 0);

                success = true;
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                // Same doubling as registration, with the same limit of ten attempts.
                mWaitTime = params[0]*2;
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            FZLog.d(PushUtils.TAG, result);

            if (!success && mWaitTime < 360000) {
                // Keep trying with increasing periods up to a maximum of 6 minutes
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FZLog.d(TAG, "Trying to deregister again with time: " + String.valueOf(mWaitTime));
                        new GCMDeregistrationTask().execute(mWaitTime);
                    }
                }, mWaitTime);
            }
           else if (!success) {
                FZLog.e(TAG, "Could not deregister device! ");
                // The prefs are cleared even though unregistering failed, so the next check with
                // push enabled will register anew.
                StaticPrefs.putString("registration_id", "");
                StaticPrefs.putInt("appVersion", 0);
            }
        }
    }
}
