/*
 * Wraps the settings payload, a list of tab names, and offers two ways to obtain it. index fetches
 * /settings under the app's base URL through Api and resolves a promise. cachedSettings reads the
 * stored JSON for the same URL from UrlDiskCache synchronously.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Settings {

    private List<String> tabs;

    /**
     * tabs stays null when the array is absent; the cast treats the JSON array as a string list
     * without converting or checking its elements.
     */
    public Settings(JSONObject dict) {
        if (dict.getJSONArray("tabs") != null) {
            this.tabs = (List<String>) (List) dict.getJSONArray("tabs");
        }
    }

    public List<String> getTabs() {
        return tabs;
    }

    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {

        final Deferred deferred = new DeferredObject();

        String location = Application.getInstance().getString(R.string.api_base_url) + "/settings";
        Api.getInstance().get(location, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse apiResponse) {
                // Failures resolve the promise with the Throwable instead of rejecting it, so
                // callers must check what they received.
                if (e != null) {
                    deferred.resolve(e);
                    return;
                }
                // On success the parsed Settings is stored as the response's result, and the
                // promise resolves with the whole response.
                JSONObject dict = (JSONObject) apiResponse.getJson();
                Settings settings = new Settings(dict);
                apiResponse.setResult(settings);
                deferred.resolve(apiResponse);
            }

        });

        return deferred.promise();

    }

    public static Settings cachedSettings() {

        Settings settings = null;
        String location = Application.getInstance().getString(R.string.api_base_url) + "/settings";
        // The cache key is the method name, a colon and the full URL; null is returned when
        // nothing is stored under it.
        JSONObject dict = (JSONObject) UrlDiskCache.getInstance().getJson("GET:" + location);
        if (dict != null) {
            settings = new Settings(dict);
        }

        return settings;
    }

}
