package com.jallafen.android.common.requests;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.StringUtils;

/**
 * Maps each in-app web screen to an endpoint template and a title string resource, and builds the
 * bundle passed to the web view.
 */
public enum WebViewRequestHelper {

    /**
     * Uses the first argument itself as the full URL, so at least one non-null argument is
     * required; the empty endpoint is never formatted.
     */
    DEFAULT("", 0){
        @Override
        public String getUrl(Object... params){
            return params[0].toString();
        }
    },
    ACTIVITY("activity", R.string.menu_activity),
    GROUP("groups/%d", R.string.group_title),
    NOTIFICATIONS("", R.string.notifications),
    RUN_KEEPER("", R.string.runkeeper) {
        @Override
        public String getUrl(Object... params) {
            // Ignores all arguments; the client id and callback URL come from string resources.
            String url = "https://runkeeper.com/apps/authorize?response_type=code&client_id=%s&redirect_uri=%s";
            return String.format(url, Application.getResourceString(R.string.RUNKEEPER_CLIENT_ID), Application.getResourceString(R.string.RUNKEEPER_CALLBACK_URL));
        }

        @Override
        public Bundle getIntent(Object... urlParams){
            // Calling the base version without arguments still yields the authorize URL, because
            // the base getIntent calls the overridden getUrl.
            Bundle bundle = super.getIntent();
            bundle.putBoolean("RunKeeper", true);
            bundle.putBoolean("ShowBack", true);
            return bundle;
        }
    };

    private final String mEndpoint;
    private int mTitle;

    private WebViewRequestHelper(String endPoint, int titleResId) {
        mEndpoint = endPoint;
        mTitle = titleResId;
    }

    /**
     * Gets the full web url: the web base url followed by the built endpoint
     *
     * @return String contains the URL for the web view
     */
    public String getUrl(Object... params) {
        // For GROUP with 42 this gives WEB_BASE_URL + "/groups/42"; for an empty endpoint such as
        // NOTIFICATIONS it gives the base URL alone.
        return RequestHelper.WEB_BASE_URL + build(params);
    }

    /**
     * Builds the endpoint to append to the base url
     *
     * @param params
     *            Parameters to be substituted into the format placeholders
     *            of the endpoint
     * @return String - the partial URL of the request
     */
    public String build(Object... params) {
        // Arguments must match the endpoint's placeholders; "%d" needs an integer type, and a
        // missing argument makes String.format throw.
        return StringUtils.stringNotNullOrEmpty(mEndpoint) ? "/" + String.format(mEndpoint, params) : "";
    }

    public Bundle getIntent(Object... urlParams){
        Bundle bundle = new Bundle();
        bundle.putString("Title", Application.getResourceString(mTitle));
        bundle.putString("Url", getUrl(urlParams));
        return bundle;
    }

}
