/*
 * Models one client record parsed from a fastjson object and loads the client list through a
 * cache-then-network flow. The constructor assigns only non-null JSON values, so the fields keep
 * their non-null defaults of 0, empty string or the epoch. getClients reports any cached list for
 * the given parameters first. Unless told not to refresh, it then requests CLIENT_INDEX, caches a
 * successful response under the same key and reports the list or an error.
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

import org.joda.time.DateTime;

public class Client implements Serializable {
    protected Long clientId = 0L;
    protected Long userId = 0L;
    protected String firstName = "";
    protected String lastName = "";
    protected String clientName = "";
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);


    public Client(JSONObject jsonObject) {
        if(jsonObject.getLong("client_id") != null) {
            clientId = jsonObject.getLong("client_id");
        }
        if(jsonObject.getLong("user_id") != null) {
            userId = jsonObject.getLong("user_id");
        }
        if(jsonObject.getString("first_name") != null) {
            firstName = jsonObject.getString("first_name");
        }
        if(jsonObject.getString("last_name") != null) {
            lastName = jsonObject.getString("last_name");
        }
        if(jsonObject.getString("client_name") != null) {
            clientName = jsonObject.getString("client_name");
        }
        // The JSON value is multiplied by 1000, so it is read as seconds: 1500000000 becomes
        // 1500000000000 milliseconds.
        if(jsonObject.getLong("created_at") != null) {
            Long milliseconds = jsonObject.getLong("created_at");
            if(milliseconds != null) {
                createdAt = new DateTime(milliseconds * 1000);
            }
        }
        if(jsonObject.getLong("updated_at") != null) {
            Long milliseconds = jsonObject.getLong("updated_at");
            if(milliseconds != null) {
                updatedAt = new DateTime(milliseconds * 1000);
            }
        }
    }

    public Long getClientId() {
        return clientId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Adds a space only when both names are non-empty: "Ann" and "Lee" give "Ann Lee", while "Ann"
     * and "" give "Ann". When both are empty, a non-empty clientName is used; otherwise the result
     * is "".
     */
    public String getDisplayName() {
        String buffer = "";

        if(firstName.length() > 0) {
            buffer += firstName;
        }

        if(buffer.length() > 0 && lastName.length() > 0) {
            buffer += " ";
        }

        if(lastName.length() > 0) {
            buffer += lastName;
        }

        if(buffer.length() < 1) {
            if (clientName != null && clientName.length() > 0) {
                buffer = clientName;
            }
        }

        return buffer;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * When a cached list exists and shouldRefresh is false, only onCached is called and the method
     * returns. Otherwise onBegan is called before the request, and onResolved follows once with
     * either an error or the list. The cache is updated even when callback is null.
     */
    public static void getClients(final Map parameters, boolean shouldRefresh, final Api.ApiCallback<List<Client>, String> callback) {
        JSONArray jsonArray = UrlDiskCache.getInstance().getArray(RequestHelper.CLIENT_INDEX, "", parameters);
        if(jsonArray != null) {
            if(callback != null) {
                List<Client> list = Api.jsonArrayToList(jsonArray, Client.class);
                callback.onCached(list);
            }

            if(!shouldRefresh) {
                return;
            }
        }

        if(callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CLIENT_INDEX, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray object) {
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

            // All three outcomes end here, and a null array means failure. The write key matches
            // the read in getClients, so the next call's onCached sees this response.
            private void process(String errorResponse, JSONArray object) {
                if(object == null) {
                    if(errorResponse == null || errorResponse.length() < 1) {
                        errorResponse = "Unknown error";
                    }
                    if(callback != null) {
                        callback.onResolved(errorResponse, null);
                    }
                } else {
                    UrlDiskCache.getInstance().putArray(object, RequestHelper.CLIENT_INDEX, "", parameters);
                    if(callback != null) {
                        List<Client> list = Api.jsonArrayToList(object, Client.class);
                        callback.onResolved(null, list);
                    }
                }
            }
        }, "", parameters);


    }
}
