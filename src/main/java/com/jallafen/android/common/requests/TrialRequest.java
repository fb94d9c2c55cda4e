package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.AppResponseHelper;

/**
 * Starts the signed-in user's trial. The server decides; this only reports its answer.
 */
public class TrialRequest extends RequestBase {

    /**
     * Sends the start-trial request for the signed-in user. The receiver hears, on the main
     * thread, true when the server accepted it and false when it refused or could not be reached;
     * it always hears exactly once. Nothing is changed locally.
     */
    public static void startUserOnTrial(final ObjectReceiver<Boolean> receiver) {
        try {
            AppRequest.execute(RequestHelper.TRIAL_START, true, new AppRequestCallback<Object>() {
                @Override
                public void onResponse(Object response) {
                    deliver(receiver, response instanceof JSONObject && AppResponseHelper.hasSuccess((JSONObject) response));
                }

                @Override
                public void onAuthFailure(Throwable throwable, String error) {
                    super.onAuthFailure(throwable, error);
                    deliver(receiver, false);
                }

                @Override
                public void onFailure(Throwable throwable, String error) {
                    super.onFailure(throwable, error);
                    deliver(receiver, false);
                }
            }, "");
        } catch (RuntimeException e) {
            // the request could not be sent at all
            deliver(receiver, false);
        }
    }

    private static void deliver(final ObjectReceiver<Boolean> receiver, final boolean started) {
        if (receiver != null) {
            processOnForeground(new Runnable() {
                @Override
                public void run() {
                    receiver.onObjectReceived(started);
                }
            });
        }
    }
}
