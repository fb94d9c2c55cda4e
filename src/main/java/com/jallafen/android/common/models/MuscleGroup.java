/*
 * Parses a muscle group record, and lists muscle groups through a jdeferred promise that prefers
 * cached data. indexWithParams resolves at once from UrlDiskCache when an entry exists for the
 * params. It still runs the network request and refreshes the cache from the response. The promise
 * is resolved from the network only when there was no cached copy, and rejected only when both the
 * cache and the network give nothing.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class MuscleGroup implements Serializable {

    protected Long muscleGroupId = 0L;
    protected String name = "";
    protected String commonName = "";

    public MuscleGroup(JSONObject jsonData) {
        if(jsonData.getLong("id") != null)
            this.muscleGroupId = jsonData.getLong("id");

        if(jsonData.getString("name") != null)
            this.name = jsonData.getString("name");

        if(jsonData.getString("common_name") != null)
            this.commonName = jsonData.getString("common_name");
    }

    public Long getMuscleGroupId() { return muscleGroupId; }
    public String getName() { return name; }
    public String getCommonName() { return commonName; }

    /**
     * Returns a promise of a List of MuscleGroup, and a rejection carries an error string.
     */
    public static Promise indexWithParams(Map params) {
        final Deferred deferred = new DeferredObject();

        final JSONArray cachedJson = UrlDiskCache.getInstance().getArray(
                RequestHelper.MUSCLE_GROUPS_INDEX,
                "", params
        );

        // After resolving here, the network response only updates the cache for the next call.
        if(cachedJson != null) {
            List<MuscleGroup> muscleGroups = Api.jsonArrayToList(cachedJson, MuscleGroup.class);
            deferred.resolve(muscleGroups);
        }

        AppRequest.execute(RequestHelper.MUSCLE_GROUPS_INDEX, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {
                process(null, array);
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                process(errorResponse, null);
            }
            @Override
            public void onAuthFailure(Throwable e, String errorResponse) {
                process(errorResponse, null);
            }
            private void process(String error, JSONArray jsonArray) {
                // With a cached copy, a failed request is ignored and the promise stays resolved
                // from the cache.
                if (jsonArray == null && cachedJson == null) {
                    if (error == null || error.length() < 1) {
                        error = "Unknown error";
                    }
                    deferred.reject(error);
                } else if (jsonArray != null) {
                    // The array passes through Api.stripNulls before it is stored and converted,
                    // so the cache holds the processed array.
                    Api.stripNulls(jsonArray);
                    UrlDiskCache.getInstance().putArray(
                            jsonArray, RequestHelper.MUSCLE_GROUPS_INDEX, "", params
                    );
                    // Already resolved from the cache otherwise
                    if(cachedJson == null) {
                        List<MuscleGroup> muscleGroups = Api.jsonArrayToList(jsonArray, MuscleGroup.class);
                        deferred.resolve(muscleGroups);
                    }
                }
            }
        }, "", params);

        return deferred.promise();
    }
}
