/*
 * Adapts the network RequestCallback to app-level hooks. done unwraps the RequestResponse and
 * routes it to exactly one of onResponse, onAuthFailure or onFailure, then calls onCompleted.
 * Subclasses must implement onResponse and may override the other hooks, whose default versions
 * only log.
 */
package com.jallafen.android.common.responses;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

public abstract class AppRequestCallback<T> implements RequestCallback<RequestResponse<T>> {

    public abstract void onResponse(T response);

    @Override
    public void done(RequestResponse<T> response, Throwable throwable, String error) {

        // Sync the request cookies to the web view
        BackgroundExecutor.processOnBackground(new Runnable() {
            @Override
            public void run() {
                FuzzyCookieMonster.asyncToWebview();
            }
        });


        // isValidResponse requires a non-null response and data, no throwable and an empty error,
        // so onResponse never receives null data from this call.
        if (AppResponseHelper.isValidResponse(response, throwable, error)) {
            onResponse(response.getData());
        } else if (throwable instanceof AuthFailureError) {
            onAuthFailure(throwable, error);
        } else {
            onFailure(throwable, error);
        }
        // onCompleted runs after whichever hook was chosen, unless that hook throws.
        onCompleted();
    }

    public void onCompleted() {
    }

    public void onAuthFailure(Throwable throwable, String error) {
        FZLog.d("AppRequestCallback", "Authentication Failure: " + getFailureMessage(throwable, error));
    }

    public void onFailure(Throwable throwable, String error) {
        String message = getFailureMessage(throwable, error);
        // Empty messages and the text "No Network", in any letter case, are not logged, and their
        // stack trace is not printed.
        if (StringUtils.stringNotNullOrEmpty(message) && !message.equalsIgnoreCase("No Network")) {
            try {
                FZLog.e("AppRequestCallback", message);
            } catch (Exception e) {

            }

            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
    }


    /**
     * Picks the most specific text available: the raw body of a VolleyError's network response,
     * else the throwable's message, else error with a fixed prefix. For example, a null throwable
     * with error "timeout" gives "There was an error with the request: timeout".
     */
    public static String getFailureMessage(Throwable throwable, String error) {
        String message;

        if (throwable != null) {
            if (throwable instanceof VolleyError) {
                if (((VolleyError) throwable).networkResponse != null) {
                    // new String(byte[]) decodes the body with the platform default charset.
                    message = new String(((VolleyError) throwable).networkResponse.data);
                } else {
                    message = throwable.getMessage();
                }
            } else {
                message = throwable.getMessage();
            }
        } else {
            message = "There was an error with the request: " + error;
        }

        return message;
    }
}
