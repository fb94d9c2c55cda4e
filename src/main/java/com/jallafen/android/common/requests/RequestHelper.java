/*
 * Each constant describes one call to the web API: a relative endpoint, an HTTP method prefix such
 * as "GET:" (GET when none is given), and optional overrides that turn the caller's varargs into
 * query params, headers or form parts. build() asks the constant for params, body, headers and
 * parts, in that order, and copies them into a DataRequest. setBody() and withImage() store
 * per-call state on the constant itself, so they must be called before build(), which clears that
 * state again. getUrl() and getEndpoint() give the address; a few constants replace either to
 * point at a fixed path or at the current user's id.
 */
package com.jallafen.android.common.requests;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.utils.FileUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum RequestHelper {

    SYNC("sync") {
        // The header holds the stored last-modified value as a plain decimal long, not a formatted
        // HTTP date. When nothing is stored yet, the value read from the local database file is
        // used even if useModifiedSince is off.
        @Override public HashMap<String, String> getHeaders(Object... objects) {
            HashMap<String, String> headers = new HashMap<>();
            long value = StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0);
            // A stored 0 means no value has been saved yet, so the database file's modified time
            // is read and written back. Later calls then take the stored branch.
            if (value == 0) {
                long dbModified = FileUtils.readDBModified();
                value = dbModified;
                StaticPrefs.putLong(Application.getInstance().getString(R.string.pref_last_modified), value);
            } else if (!Application.useModifiedSince) {
                // Sends 0 in place of the stored time; the stored preference itself is left
                // unchanged.
                value = 0;
            }
            headers.put("If-Modified-Since", "" + value);
            headers.put("Connection", "keep-alive");
            return headers;
        }

        // Repeats the seeding done in getHeaders. Because build() calls getParams before
        // getHeaders, on a fresh install the seed is written here first, and getHeaders then finds
        // it stored, unless the database time was itself 0.
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            long value = StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0);
            if (value == 0) {
                long dbModified = FileUtils.readDBModified();
                value = dbModified;
                StaticPrefs.putLong(Application.getInstance().getString(R.string.pref_last_modified), value);
            } else if (!Application.useModifiedSince) {
                value = 0;

            }
            params.put("if-modified-since", "" + value);
            boolean firstSync = StaticPrefs.getBool(Application.getResourceString(R.string.pref_first_sync), true);
            // The initial flag goes out only while the first-sync preference is still true, its
            // default, and a user is logged in. A logged-out sync leaves the flag pending for a
            // later one.
            if (firstSync && UserInfoCache.isLoggedIn()) {
                params.put("initial", "1");
                // Cleared when the params are built, not when a response arrives, so a later build
                // never sends initial=1 again, whatever happens to this request.
                StaticPrefs.putBoolean(Application.getResourceString(R.string.pref_first_sync), false);
            }

            return params;
        }
    },

    SYNC_INDEX("sync") {
        @Override public HashMap<String, String> getHeaders(Object... objects) {
            HashMap<String, String> headers = new HashMap<>();
            // A synced time below 1, including the default 0, falls back to the seeded time, so a
            // device that has never synced sends its seed time.
            Long seedTimeStamp = StaticPrefs.getLong("RESOURCE_SEEDED_TIMESTAMP", 0l);
            Long resourceSynced = StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0l);
            if (resourceSynced < 1l) {
                resourceSynced = seedTimeStamp;
            }
            // Stored times are in milliseconds but the header is sent in whole seconds, for
            // example 90500 becomes "90". SYNC instead sends its stored value unchanged.
            headers.put("if-modified-since", "" + (resourceSynced / 1000l));
            return headers;
        }

        @Override public HashMap<String, String> getParams(Object... objects) {
            // A HashMap given as the first argument is returned as the params themselves, not
            // copied. Any other argument, or none, gives an empty map.
            if (objects.length > 0 && objects[0] instanceof HashMap) {
                return (HashMap<String, String>) objects[0];
            }
            return new HashMap<>();
        }
    },

    EXERCISES("exercises") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            String idurl = "";
            // Joins every argument's string form with commas and no spaces, for example 3, 7, 9
            // gives "3,7,9". One argument gives it alone with no comma.
            for (int i = 0; i < objects.length; i++) {
                idurl += objects[i];
                if (i != objects.length - 1) {
                    idurl += ",";
                }
            }
            // with_ids is put even when there are no arguments, in which case it is the empty
            // string.
            params.put("with_ids", idurl);
            return params;
        }
    },

    PLANS("workout-plans") {
        @Override public HashMap<String, String> getParams(Object... objects) {

            HashMap<String, String> params = new HashMap<>();
            String idurl = "";
            for (int i = 0; i < objects.length; i++) {
                idurl += objects[i];
                if (i != objects.length - 1) {
                    idurl += ",";
                }
            }
            // Unlike EXERCISES, with_ids is left out entirely when no ids are passed, so the
            // request lists plans without an id filter.
            if (objects.length > 0) {
                params.put("with_ids", idurl);
            }
            return params;
        }

        // A non-empty endpoint is returned as given, without the sanitizing the default
        // getEndpoint applies. An empty or null one goes through that default.
        @Override public String getEndpoint(String endpoint) {
            if (!StringUtils.stringNotNullOrEmpty(endpoint)) {
                return super.getEndpoint(endpoint);
            } else {
                return endpoint;
            }
        }

    },

    /**
     * Uses the same pass-through map as GROUPS and CLIENT_INDEX, with an explicit GET prefix.
     */
    WORKOUT_PLAN_INDEX("workout-plans", "GET:") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            if (objects.length > 0 && objects[0] instanceof HashMap) {
                return (HashMap<String, String>) objects[0];
            }
            return new HashMap<>();
        }
    },

    /**
     * Groups
     */
    GROUPS("groups") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            if (objects.length > 0 && objects[0] instanceof HashMap) {
                return (HashMap<String, String>) objects[0];
            }
            return new HashMap<>();
        }
    },

    /**
     * Builds with_ids exactly as EXERCISES does, including the empty value when no ids are passed.
     */
    BADGES("badges") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            String idurl = "";
            for (int i = 0; i < objects.length; i++) {
                idurl += objects[i];
                if (i != objects.length - 1) {
                    idurl += ",";
                }
            }
            params.put("with_ids", idurl);
            return params;
        }
    },

    /**
     * Login
     */
    LOGIN(
        "users/sign_in",
        "POST:"),
    /**
     * User Sign Up
     */
    SIGN_UP(
        "users",
        "POST:"),

    /**
     * Start User Trial
     */
    TRIAL_START(
        "users/start_trial",
        "POST:"),


    /**
     * User Trial Period
     */
    TRIAL_PERIOD(
        "users/trial_period"),

    /**
     * Password Recovery
     */
    PASSWORD_RECOVERY(
        "users/password", "POST:"),

    /**
     * Update user data, sent as sorted user[key] form parts.
     */
    USER_DATA_PUT(
        "users",
        "PUT:") {
        @Override public String getUrl() {
            return super.getUrl();
        }

        // objects[0] must be a JSONObject that holds a "user" object. Each of its keys becomes a
        // form part named user[key], with the value turned to text by String.valueOf and then
        // sanitized.
        @Override public Map<String, String> getParts(Object... objects) {
            JSONObject jo = ((JSONObject) objects[0]).getJSONObject("user");
            LinkedHashMap<String, String> paramas = new LinkedHashMap<>();
            ArrayList<String> jsonKeys = new ArrayList<>(jo.keySet());
            // Sorting the keys and filling a LinkedHashMap makes the parts come out in
            // alphabetical key order, for example age before name.
            Collections.sort(jsonKeys);

            for (String key : jsonKeys) {
                // %1s only sets a minimum width of one, so a key such as "age" yields "user[age]"
                // with no padding.
                paramas.put(String.format("user[%1s]", key), StringUtils.stringSanitize(String.valueOf(jo.get(key))));
            }

            return paramas;
        }

        // With no explicit endpoint, the path becomes the logged-in user's id from the shared
        // UserInfoCache, which must already hold user data.
        @Override public String getEndpoint(String endpoint) {
            if (!StringUtils.stringNotNullOrEmpty(endpoint)) {
                return "" + UserInfoCache.getSharedInstance().getData().getId();
            } else {
                return endpoint;
            }
        }
    },

    /**
     * User get info
     */
    USER_DATA_GET(
        "users",
        "GET:"){
        // Same rule as USER_DATA_PUT: an empty endpoint is replaced by the cached user's id.
        @Override public String getEndpoint(String endpoint) {
            if (!StringUtils.stringNotNullOrEmpty(endpoint)) {
                return "" + UserInfoCache.getSharedInstance().getData().getId();
            } else {
                return endpoint;
            }
        }
    },

    /**
     * User Notifications
     */
    NOTIFICATIONS(
        "notifications"),

    /**
     * Mark Notification as read
     */
    NOTIFICATIONS_READ(
        "notifications/mark_read") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            // Needs at least one argument. With only one, it is sent as both timestamp and end;
            // with two or more, the second becomes end and the rest are ignored.
            params.put("timestamp", objects[0].toString());
            params.put("end", objects[objects.length <= 1 ? 0 : 1].toString());
            return params;
        }
    },

    /**
     * User Followers
     */
    USER_FOLLOWERS(
        "followers"),

    /**
     * User Following
     */
    USER_FOLLOWING(
        "following"),

    /**
     * User Settings
     */
    USER_SETTINGS(
        "users/settings"),

    /**
     * Update User Settings
     */
    USER_UPDATE_SETTINGS(
        "users/update_settings",
        "POST:"),

    /**
     * User Questions
     */
    USER_QUESTIONS(
        "questions"),

    /**
     * Ask question
     */
    USER_QUESTION_ASK(
        "questions",
        "POST:"),

    /**
     * Answer question
     */
    USER_QUESTION_COMMENT(
        "questions",
        "POST:"),

    /**
     * Conversations Index
     */
    CONVERSATION_INDEX(
        "conversations",
        "GET:"),

    /**
     * Conversation Messages
     */
    CONVERSATION_SHOW(
        "conversations",
        "GET:"),

    /**
     * Delete Conversation
     */
    CONVERSATION_DELETE(
        "conversations",
        "DELETE:"),

    /**
     * Create Conversation
     */
    CONVERSATION_CREATE(
        "messages",
        "POST:"),

    /**
     * Update Conversation
     */
    CONVERSATION_MESSAGES_CREATE(
        "conversations",
        "PUT:"),

    /**
     * Get Multiple Users
     */
    USER_INDEX(
        "users",
        "GET:") {
        // Comma-joins the ids like PLANS and leaves with_ids out when none are given.
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            String idurl = "";
            for (int i = 0; i < objects.length; i++) {
                idurl += objects[i];
                if (i != objects.length - 1) {
                    idurl += ",";
                }
            }
            if (objects.length > 0) {
                params.put("with_ids", idurl);
            }
            return params;
        }
    },

    /**
     * Get User
     */
    USER_SHOW(
        "users",
        "GET:"),

    CLIENT_INDEX(
        "clients",
        "GET:") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            if (objects.length > 0 && objects[0] instanceof HashMap) {
                return (HashMap<String, String>) objects[0];
            }
            return new HashMap<>();
        }
    },

    /**
     * Get User Workouts
     */
    WORKOUTS(
        "workouts") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            // Needs exactly the start and end as the first two arguments. Fewer throw an index
            // error, because nothing here checks the count.
            params.put("start_date", objects[0].toString());
            params.put("end_date", objects[1].toString());
            return params;
        }
    },

    WORKOUTS_PUT(
        "workouts",
        "PUT:"),
    WORKOUTS_POST(
        "workouts",
        "POST:"),

    /**
     * Get Full User Workouts in timeframe
     */
    WORKOUTS_FULL_TIMEFRAME(
        "workouts") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            // With no arguments only all_fields is sent. One argument alone still reads
            // objects[1], and a null argument is sent as the text "null" by String.valueOf.
            if (objects != null && objects.length > 0) {
                params.put("start_date", String.valueOf(objects[0]));
                params.put("end_date", String.valueOf(objects[1]));
            }
            // all_fields=1 is added on every path, with or without dates.
            params.put("all_fields", "1");
            return params;
        }
    },
    /**
     * Get full workouts in for ids
     */
    WORKOUTS_FULL_IDS(
        "workouts") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            String idurl = "";
            for (int i = 0; i < objects.length; i++) {
                idurl += objects[i];
                if (i != objects.length - 1) {
                    idurl += ",";
                }
            }
            // with_ids is sent even when empty, beside all_fields=1 for full records.
            params.put("with_ids", idurl);
            params.put("all_fields", "1");
            return params;
        }
    },
    WORKOUT(
        "workouts") {
        // All arguments are ignored; only all_fields=1 is sent.
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            params.put("all_fields", "1");
            return params;
        }
    },
    /**
     * Search Global
     */
    SEARCH_USERS(
        "") {
        // Builds the address from the base URL plus a fixed search path and ignores the empty
        // endpoint. Unlike the default getUrl, it puts no method prefix in front.
        @Override public String getUrl() {
            return API_BASE_URL + "/sm/search";
        }

        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            params.put("types[]", "user");
            params.put("limit", "50");
            // objects[0] is the search text and must be non-null. Results are limited to 50 of
            // type user.
            params.put("term", objects[0].toString());
            return params;
        }
    },

    /**
     * Search Global
     */
    SEARCH_GYMS(
        "") {
        @Override public String getUrl() {
            return API_BASE_URL + "/sm/search";
        }

        // Same as SEARCH_USERS but filtered to type gym.
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            params.put("types[]", "gym");
            params.put("limit", "50");
            params.put("term", objects[0].toString());
            return params;
        }
    },

    /**
     * MuscleGroups
     */
    MUSCLE_GROUPS(
        "muscle_groups"),

    MUSCLE_GROUPS_INDEX(
        "muscle_groups") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            return params;
        }
    },

    /**
     * Register Push Notifications with server
     */
    REGISTER_PUSH(
        "users/register_device") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            // The first argument is cast to String, so a token of any other type fails with a
            // ClassCastException here.
            params.put("device_token", (String) objects[0]);
            params.put("platform", "android");
            return params;
        }
    },
    /**
     * Favorite exercises index
     */
    FAVORITE_EXERCISES(
        "favorites") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            String idurl = "";
            for (int i = 0; i < objects.length; i++) {
                idurl += objects[i];
                if (i != objects.length - 1) {
                    idurl += ",";
                }
            }
            params.put("with_ids", idurl);
            return params;
        }
    },

    /**
     * Favorite post
     */
    FAVORITE_POST(
        "favorites",
        "POST:") {
        @Override public HashMap<String, String> getParts(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            FavoriteObject favoriteableType = (FavoriteObject) objects[0];
            params.put("favorite_type", favoriteableType.getFavoriteType().name().toLowerCase(Locale.ROOT));
            params.put("favorite_id", String.valueOf(favoriteableType.getFavoriteable_id()));
            return params;
        }
    },

    /**
     * Favorite delete
     */
    FAVORITE_DELETE(
        "favorites",
        "DELETE:"),

    /**
     * Favorites sync
     */
    ALL_FAVORITES(
        "favorites",
        "GET:") {
        @Override public HashMap<String, String> getParams(Object... objects) {
            HashMap<String, String> params = new HashMap<>();
            // Always asks for up to 300 favorites per page and ignores arguments.
            params.put("per", "300");
            return params;
        }
    };

    /**
     * These constants are read from app resources when the enum class loads, so the Application
     * instance must exist before any constant is first used.
     */
    public static final String API_BASE_URL = Application.getInstance().getString(R.string.api_base_url);

    public static final String API_HOST_NAME = Application.getInstance().getString(R.string.api_host_name);

    public static final String WEB_BASE_URL = Application.getInstance().getString(R.string.web_base_url);

    public static final String WEB_HOST_NAME = Application.getInstance().getString(R.string.web_host_name);

    /**
     * Method prefix such as "GET:"; getUrl puts it in front of the address.
     */
    protected String mRequestType;

    protected String mEndpoint;

    /**
     * Body, image file and image part name hold state for the next build only and are nulled at
     * its end.
     */
    private String mBody;

    private String mImageFile;

    private String mImageValueParam;

    /**
     * Constants given only an endpoint default to GET.
     */
    RequestHelper(String endpoint) {
        this.mEndpoint = endpoint;
        this.mRequestType = "GET:";
    }

    RequestHelper(String endpoint, String requestType) {
        this.mEndpoint = endpoint;
        this.mRequestType = requestType;
    }

    RequestHelper() {
        this.mRequestType = "GET:";
    }

    /**
     * Each constant is a single shared instance, so body and image set on it are seen by every
     * caller. Both the image and the body are cleared after building, so each applies to a single
     * build of this constant.
     */
    public RequestHelper build(DataRequest dataRequest, Object... objects) {
        // The order matters for SYNC: getParams runs before getHeaders, so the preference it seeds
        // is already stored when the headers are read.
        dataRequest.addParams(getParams(objects));
        if (hasBody()) {
            dataRequest.withBody(getBody());
        }
        dataRequest.addHeaders(getHeaders(objects));
        Map<String, String> parts = getParts(objects);
        // With an image, the file goes in as a part under mImageValueParam, and any parts from
        // getParts are added as further parts beside it.
        if (hasImage()) {
            dataRequest.setContentType("application/x-www-form-urlencoded; charset=utf-8");
            // An image part name left null by withImage is still passed here, because hasImage
            // checks only the file.
            dataRequest.getRequest().addPart(mImageValueParam, mImageFile, true);

            if (parts != null) {
                Set<String> keys = parts.keySet();
                for (String key : keys) {
                    dataRequest.getRequest().addPart(key, parts.get(key));
                }
            }
        } else if (parts != null && !parts.isEmpty()) {
            // Without an image, non-empty parts are sent as form-encoded params. Null or empty
            // parts leave the content type untouched.
            dataRequest.setContentType("application/x-www-form-urlencoded; charset=utf-8");
            dataRequest.getRequest().addParams(parts);
        }
        // the image and body apply to a single request only
        mImageValueParam = null;
        mImageFile = null;
        mBody = null;

        // Returns the constant itself, so the same shared instance is passed back for chaining.
        return this;
    }

    public HashMap<String, String> getHeaders(Object... objects) {
        return new HashMap<>();
    }

    public HashMap<String, String> getParams(Object... objects) {
        return new HashMap<>();
    }

    /**
     * Null means no parts. build() treats null and an empty map the same way.
     */
    public Map<String, String> getParts(Object... objects) {
        return null;
    }

    /**
     * Default endpoint lookup sanitizes the given value; overrides may return a user id or skip
     * sanitizing.
     */
    public String getEndpoint(String value) {
        return StringUtils.stringSanitize(value);
    }

    public RequestHelper setBody(String body) {
        this.mBody = body;
        return this;
    }

    public String getBody() {
        return mBody;
    }

    public boolean hasBody() {
        // An empty string counts as no body, so setBody("") sends nothing.
        return StringUtils.stringNotNullOrEmpty(mBody);
    }

    public String getUrl() {
        // For example "GET:" + base + "/" + "badges" gives "GET:" followed by the base URL and
        // "/badges".
        return mRequestType.concat(API_BASE_URL).concat("/").concat(mEndpoint);
    }

    public String getShareUrl() {
        // Uses the web base rather than the API base and ends with a slash, with no method prefix.
        return WEB_BASE_URL + "/" + mEndpoint + "/";
    }

    /**
     * Must be called before build() on the same constant, since build() clears both values when it
     * finishes.
     */
    public RequestHelper withImage(String valueParam, String file) {
        this.mImageValueParam = valueParam;
        this.mImageFile = file;
        return this;
    }

    public boolean hasImage() {
        // Checks only the file path; the part name may still be null or empty.
        return StringUtils.stringNotNullOrEmpty(mImageFile);
    }

    public String getImageFile() {
        return mImageFile;
    }
}
