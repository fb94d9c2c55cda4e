/*
 * Parses a group record from JSON and loads groups with a cache-then-network pattern. getGroups
 * and getGroup first look in UrlDiskCache under RequestHelper.GROUPS keys, report a hit through
 * onCached, and stop there unless refresh is true. Otherwise they call onBegan and run AppRequest.
 * A successful response is stored back under the same key and delivered through onResolved, and a
 * failure delivers an error string instead. getGroups can drop premium groups from both the cached
 * list and the fresh list.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Group implements Serializable {

    /**
     * Defaults hold when a JSON key is missing or null. isPremium then stays false, so an unmarked
     * group survives filterPremiumGroups.
     */
    protected Long groupId = 0L;
    protected String name = "";
    protected String description = "";
    protected String imageUrl = "";
    protected Boolean isPremium = false;

    /*
     * Constructors
     */

    public Group(JSONObject jsonData) {
        if(jsonData.getLong("id") != null)
            this.groupId = jsonData.getLong("id");

        if(jsonData.getString("name") != null)
            this.name = jsonData.getString("name");

        if(jsonData.getString("description") != null)
            this.description = jsonData.getString("description");

        if(jsonData.getString("image_url") != null)
            this.imageUrl = jsonData.getString("image_url");

        if(jsonData.getBoolean("premium") != null)
            this.isPremium = jsonData.getBoolean("premium");
    }

    /*
     * Getters
     */

    public Long getGroupId() { return groupId; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public Boolean getIsPremium() { return isPremium; }

    /*
     * Static
     */

    public static void getGroups(final Map params, final boolean filterPremium,
                                 final boolean refresh,
                                 final Api.ApiCallback<List<Group>, String> callback) {

        // The cache key is built from the GROUPS request, an empty suffix and the params map, the
        // same triple putArray uses below. A later call with equal params reads this stored
        // response.
        JSONArray groupsCached = UrlDiskCache.getInstance().getArray(RequestHelper.GROUPS, "", params);
        if(groupsCached != null) {
            if (callback != null) {
                List<Group> groups = Api.jsonArrayToList(groupsCached, Group.class);
                if (filterPremium) groups = filterPremiumGroups(groups);
                callback.onCached(groups);
            }
            // With refresh set, a cache hit is followed by a network request, so one call can
            // produce onCached and then onResolved.
            if(!refresh) return;
        }

        if (callback != null) {
            callback.onBegan();
        }

        // The request gets an empty suffix and the params. All three outcomes funnel into process,
        // where a null array means failure.
        AppRequest.execute(RequestHelper.GROUPS, true, new AppRequestCallback<JSONArray>() {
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
            private void process(String error, JSONArray array) {
                if (array == null) {
                    // A null or empty error text is replaced, so onResolved always receives a
                    // non-empty message on failure.
                    if (error == null || error.length() < 1) {
                        error = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(error, null);
                    }
                } else {
                    // The fresh array is cached unfiltered, so the premium filter is applied again
                    // on every read.
                    UrlDiskCache.getInstance().putArray(array, RequestHelper.GROUPS, "", params);

                    if (callback != null) {
                        List<Group> groups = Api.jsonArrayToList(array, Group.class);
                        if (filterPremium) groups = filterPremiumGroups(groups);
                        callback.onResolved(null, groups);
                    }
                }
            }
        }, "", params);
    }

    public static void getGroup(final Long groupId, final boolean refresh,
                                final Api.ApiCallback<Group, String> callback) {

        // A single group is cached by its id as a string. Group 7 uses suffix "7", the same suffix
        // passed to the request and to putObject.
        JSONObject groupCached = UrlDiskCache.getInstance().getObject(RequestHelper.GROUPS, groupId+"");
        if(groupCached != null) {
            if (callback != null) {
                callback.onCached(new Group(groupCached));
            }
            if(!refresh) return;
        }

        if (callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.GROUPS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                process(null, object);
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                process(errorResponse, null);
            }
            @Override
            public void onAuthFailure(Throwable e, String errorResponse) {
                process(errorResponse, null);
            }
            private void process(String error, JSONObject groupJSON) {
                if (groupJSON == null) {
                    if (error == null || error.length() < 1) {
                        error = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(error, null);
                    }
                } else {
                    UrlDiskCache.getInstance().putObject(groupJSON, RequestHelper.GROUPS, groupId+"");

                    if (callback != null) {
                        callback.onResolved(null, new Group(groupJSON));
                    }
                }
            }
        }, groupId+"");
    }

    /**
     * Keeps only groups whose isPremium is false, in their original order, and returns them in a
     * new list.
     */
    private static List<Group> filterPremiumGroups(List<Group> groups) {
        List<Group> nonPremium = new ArrayList<>();
        for(Group group: groups) {
            if(!group.isPremium) nonPremium.add(group);
        }
        return nonPremium;
    }
}
