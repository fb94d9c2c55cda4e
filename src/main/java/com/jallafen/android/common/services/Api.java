/*
 * Wraps a single shared OkHttp client for JSON calls and keeps a per-day in-memory cache of user
 * workouts. Every request passes through an interceptor that adds JSON and platform headers and,
 * when a user is logged in, the auth token. The verb methods read the body on OkHttp's worker
 * thread, then post parsing and the ApiResolvedCallback to a Handler made on the calling thread;
 * get also reads and writes UrlDiskCache under a "GET:" key according to its cache policy. The
 * month workout fetch loads from the disk cache and the server, fills the day-keyed Guava cache
 * that the per-day lookup reads, and announces each change through Messenger.
 */
package com.jallafen.android.common.services;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

public class Api {
    private static final String TAG = Api.class.getSimpleName();
    private static Api instance = null;

    /**
     * Chooses how get mixes the disk cache with the network: PriorityCache answers from cache at
     * once when an entry exists, PriorityFresh uses the network and falls back to the cache on
     * failure, Exclusive never sends a request, and Ignore skips reading the cache though a
     * successful response is still stored.
     */
    public enum HTTPCachePolicy {
        PriorityCache, PriorityFresh, Ignore, Exclusive
    }
    /**
     * Receives either an error together with a status-0 response, or a null error with the parsed
     * response; an Exclusive get also passes a null response.
     */
    public interface ApiResolvedCallback {
        public void onResolved(Throwable error, ApiResponse apiResponse);
    }
    /**
     * Holds the HTTP status and the parsed body; result is an untyped slot the caller fills with a
     * converted object, and getResult casts it to T unchecked, so a wrong type only fails where
     * the value is used.
     */
    public static class ApiResponse<T> {
        Integer statusCode;
        JSON json;
        Object result;
        public ApiResponse(Integer statusCode, JSON json) {
            // Removes null-valued object keys from the parsed tree in place before storing it, so
            // callers see absent keys rather than explicit nulls; a null json is left as is.
            Api.stripNulls(json);
            this.statusCode = statusCode;
            this.json = json;
        }

        public Integer getStatusCode() { return statusCode; }
        public JSON getJson() {
            return json;
        }

        public T getResult() {
            return (T) result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }

    /**
     * Lazily creates the one shared instance; synchronized so two threads on first use cannot
     * build two clients and two workout caches.
     */
    public synchronized static Api getInstance() {
        if (instance == null) {
            instance = new Api();
            Log.i(TAG, "Api");
        }
        return instance;
    }

    private OkHttpClient client;

    private Api() {
        // A connection must open within 10 seconds, while writes and reads each get 30 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(new LoggingInterceptor())
                .build();
        // Built here because addWorkoutsToCache and the day lookup use workoutsCache without a
        // null check.
        resetWorkoutCache();
    }

    /**
     * Registered as a network interceptor, so it runs for each exchange that actually goes to the
     * network; it rewrites headers and logs before and after the exchange.
     */
    class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            // header replaces any earlier value of the same name; the platform name is sent under
            // both an underscore and a hyphen spelling.
            Request.Builder requestBuilder = request.newBuilder()
                    .header("Accept","application/json")
                    .header("PLATFORM_NAME", "android")
                    .header("PLATFORM-NAME", "android")
                    ;

            // The token header is added only when a user is logged in and the token is non-empty,
            // so anonymous calls go out without it.
            if (UserInfoCache.isLoggedIn()) {
                UserInfoObject user = UserInfoCache.getSharedInstance().getData();
                String token = user.getAuth_token();
                if (StringUtils.stringNotNullOrEmpty(token)) { requestBuilder.header("API-TOKEN", token); }
            }

            request = requestBuilder.build();

            Log.i(TAG, "+ " + request.method() + " " + request.url());

            Response response = chain.proceed(request);

            // Logs the status once the response headers arrive; the body is not read here, so it
            // remains for the caller.
            Log.i(TAG, "- " + request.method()+" " + request.url()+" "+response.code());

            return response;
        }
    }
    /**
     * Results are delivered on the thread that called get, which must have a Looper because the
     * Handler is created there. Example: PriorityCache with a cached entry calls back at once with
     * status 200, still fetches, rewrites the cache, and does not call back a second time.
     */
    public void get(final String location, Map parameters, HTTPCachePolicy cachePolicy, final ApiResolvedCallback callback) {
        // handle keys and url
        String url = parameters == null || parameters.isEmpty() ? location : location + "?" + QueryString.createQueryString(parameters);

        // try to get cached data
        Boolean didExecuteCallback = false;
        // The query string is appended only when parameters is non-empty, and the full URL
        // prefixed with "GET:" is the cache key, so one path with different parameters is cached
        // separately.
        final JSON cachedJson = UrlDiskCache.getInstance().getJson("GET:" + url);
        // Cached data is delivered synchronously, before get returns, only for Exclusive and
        // PriorityCache.
        if (cachedJson != null && (cachePolicy == HTTPCachePolicy.Exclusive || cachePolicy == HTTPCachePolicy.PriorityCache)) {
            ApiResponse apiResponse = new ApiResponse(200, cachedJson);
            // Recorded so that the network callbacks below stay silent and the caller is not
            // answered twice.
            didExecuteCallback = true;
            callback.onResolved(null, apiResponse);
        }
        // return if exclusive
        if (cachePolicy == HTTPCachePolicy.Exclusive) {
            // Exclusive ends here without a request; the caller receives a null response, after
            // the cached one if there was one.
            callback.onResolved(null, null);
        }
        // send a web request as necessary
        else {
            // send network request
            final Boolean resolvedFromCache = didExecuteCallback;
            // Final copies are captured by the anonymous callbacks, which run later on other
            // threads.
            final String cacheUrl = url;
            Request request = new Request.Builder().url(url).get().build();
            client.newCall(request).enqueue(new Callback() {
                // Created while the callback object is built, on the calling thread, so every post
                // below runs on that thread's Looper.
                Handler mainHandler = new Handler();

                @Override
                public void onFailure(Call call, final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the cache has answered, a network failure is dropped.
                            if (!resolvedFromCache) {
                                // if we could use fresh & have cache, submit success without using network result
                                if (cachedJson != null && cachePolicy == HTTPCachePolicy.PriorityFresh) {
                                    // PriorityFresh with a cached entry turns a network failure
                                    // into a success carrying the cached body and status 200.
                                    ApiResponse apiResponse = new ApiResponse(200, cachedJson);
                                    callback.onResolved(null, apiResponse);
                                }
                                // default to failure
                                else {
                                    // Otherwise the IOException is reported with status 0 and no
                                    // body.
                                    callback.onResolved(e, new ApiResponse(0, null));
                                }
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response httpResponse) {
                    // try to decode
                    final String payload;
                    try {
                        // The body is read on OkHttp's worker thread; string() consumes it, so it
                        // can be read only once.
                        payload = httpResponse.body().string();
                    }
                    catch (final IOException e) {
                        // don't deliver decoding result if resolved from cache already
                        if (!resolvedFromCache) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResolved(e, new ApiResponse(0, null));
                                }
                            });
                        }
                        // Stops here so no parse is attempted on a body that could not be read.
                        return;
                    }

                    // call handler for decoded results
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Parsing runs on the handler thread; a payload that is not JSON,
                                // or that parses to a plain value rather than an object or array,
                                // throws and is reported through the catch below.
                                JSON json = (JSON) JSON.parse(payload);
                                ApiResponse apiResponse = new ApiResponse(httpResponse.code(), json);
                                if (json != null) {
                                    // Any non-null parsed body is stored whatever the status code
                                    // and policy, including Ignore and answers already served from
                                    // cache, so the next cached read sees this response.
                                    UrlDiskCache.getInstance().putJson("GET:" + cacheUrl, json);
                                }
                                // Callers already answered from cache get only the cache refresh.
                                if (!resolvedFromCache) {
                                    callback.onResolved(null, apiResponse);
                                }
                            } catch (Throwable e) {
                                if (!resolvedFromCache) {
                                    callback.onResolved(e, new ApiResponse(0, null));
                                }
                            }
                        }
                    });
                }
            });
        }
    }
    /**
     * Shared content type for the JSON request bodies sent by post and put.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Sends payload serialized as JSON and delivers the parsed reply on the calling thread, which
     * needs a Looper; no cache is read or written.
     */
    public void post(String location, Object payload, final ApiResolvedCallback callback) {
        // WriteMapNullValue keeps map entries whose value is null as explicit JSON nulls instead
        // of dropping them.
        RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(payload, SerializerFeature.WriteMapNullValue));
        Request request = new Request.Builder().url(location).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            Handler mainHandler = new Handler();

            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport failures carry the IOException with status 0 and no body.
                        callback.onResolved(e, new ApiResponse(0, null));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response httpResponse) {
                // try to decode
                final String payload;
                try {
                    payload = httpResponse.body().string();
                }
                catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResolved(e, new ApiResponse(0, null));
                        }
                    });
                    return;
                }

                // call handler for decoded results
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Every HTTP status is passed on with a null error and its parsed
                            // body; only transport, read or parse errors set the error argument.
                            JSON json = (JSON) JSON.parse(payload);
                            ApiResponse apiResponse = new ApiResponse(httpResponse.code(), json);
                            callback.onResolved(null, apiResponse);
                        } catch (Throwable e) {
                            callback.onResolved(e, new ApiResponse(0, null));
                        }
                    }
                });
            }
        });
    }
    /**
     * Same flow as post, with the PUT method.
     */
    public void put(String location, Object payload, final ApiResolvedCallback callback) {
        RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(payload, SerializerFeature.WriteMapNullValue));
        Request request = new Request.Builder().url(location).put(body).build();
        client.newCall(request).enqueue(new Callback() {
            Handler mainHandler = new Handler();

            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResolved(e, new ApiResponse(0, null));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response httpResponse) {
                // try to decode
                final String payload;
                try {
                    payload = httpResponse.body().string();
                }
                catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResolved(e, new ApiResponse(0, null));
                        }
                    });
                    return;
                }

                // call handler for decoded results
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSON json = (JSON) JSON.parse(payload);
                            ApiResponse apiResponse = new ApiResponse(httpResponse.code(), json);
                            callback.onResolved(null, apiResponse);
                        } catch (Throwable e) {
                            callback.onResolved(e, new ApiResponse(0, null));
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends a DELETE with no body and reports the reply the same way as post and put.
     */
    public void delete(String location, final ApiResolvedCallback callback) {
        Request request = new Request.Builder().url(location).delete().build();
        client.newCall(request).enqueue(new Callback() {
            Handler mainHandler = new Handler();

            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResolved(e, new ApiResponse(0, null));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response httpResponse) {
                // try to decode
                final String payload;
                try {
                    payload = httpResponse.body().string();
                }
                catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResolved(e, new ApiResponse(0, null));
                        }
                    });
                    return;
                }

                // call handler for decoded results
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSON json = (JSON) JSON.parse(payload);
                            ApiResponse apiResponse = new ApiResponse(httpResponse.code(), json);
                            callback.onResolved(null, apiResponse);
                        } catch (Throwable e) {
                            callback.onResolved(e, new ApiResponse(0, null));
                        }
                    }
                });
            }
        });
    }

    /**
     * Progress callback for getWorkouts: onCached for disk-cached data, onBegan just before the
     * network request, then onResolved with either an error string or the fresh list.
     */
    public interface ApiCallback<OBJECT_CLASS, ERROR_CLASS> {
        public void onBegan();
        public void onCached(OBJECT_CLASS object);
        public void onResolved(ERROR_CLASS error, OBJECT_CLASS object);
    }
    /**
     * Maps the start of a day, in seconds, to that day's workouts; replaced wholesale by
     * resetWorkoutCache.
     */
    private LoadingCache<Long, List<UserWorkoutObject>> workoutsCache;
    /**
     * Message id triggered through Messenger each time workouts are added to the day cache.
     */
    public static final String SERVICES_API_USER_WORKOUTS_CHANGED = "services::api::user::workouts::changed";
    /**
     * With refresh false a disk-cache hit ends the call without a network request; with refresh
     * true the cached copy is served first and a fetch follows.
     */
    public void getWorkouts(final int year, final int month, final int requestPrefetch, final boolean refresh, final ApiCallback<List<UserWorkoutObject>, String> requestCallback) {
        // determine date range by beginning of month plus the prefetch days
        DateTime startDateTime = getFirstDayOfMonth(year, month);
        // Example: requestPrefetch 42 makes the range run from the first of the month to 42 days
        // later, reaching into the following month.
        DateTime endDateTime = startDateTime.plusDays(requestPrefetch);

        Long startOfDayTimestamp = startDateTime.getMillis();
        Long endOfDayTimestamp = endDateTime.getMillis();

        // Start and end are in whole seconds; the same ids array keys both the disk cache read and
        // the write in process, so a request and its cache entry stay paired.
        final Object[] ids = new Number[] { startOfDayTimestamp/1000, endOfDayTimestamp/1000 };

        JSONArray cachedJson = UrlDiskCache.getInstance().getArray(RequestHelper.WORKOUTS, "", ids);
        if (cachedJson != null) {
            List<UserWorkoutObject> cachedResult = jsonArrayToList(cachedJson, UserWorkoutObject.class);

            // Cached workouts go into the day cache and observers are told before the caller's
            // onCached runs.
            addWorkoutsToCache(cachedResult);
            Messenger.getInstance().trigger(SERVICES_API_USER_WORKOUTS_CHANGED);

            if (requestCallback != null) {
                requestCallback.onCached(cachedResult);
            }

            if (!refresh) {
                return;
            }
        }

        if (requestCallback != null) {
            requestCallback.onBegan();
        }

        // Success and both failure kinds funnel into process, so one place updates the caches and
        // answers the caller.
        AppRequest.execute(RequestHelper.WORKOUTS, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray responseObject) { process(null, responseObject); }

            @Override
            public void onFailure(Throwable e, String s) {
                process(s, null);
            }

            @Override
            public void onAuthFailure(Throwable e, String s) {
                process(s, null);
            }

            // A null array means failure; a null or empty error message becomes "Unknown error" so
            // onResolved always gets a non-empty string.
            private void process(String error, JSONArray responseObject) {
                if (responseObject == null) {
                    if (error == null || error.length() < 1) { error = "Unknown error"; }
                    if (requestCallback != null) { requestCallback.onResolved(error, null); }
                } else {
                    // The raw response is written to disk before conversion, so a later call with
                    // the same month and prefetch finds it.
                    UrlDiskCache.getInstance().putArray(responseObject, RequestHelper.WORKOUTS, "", ids);

                    List<UserWorkoutObject> object = jsonArrayToList(responseObject, UserWorkoutObject.class);

                    addWorkoutsToCache(object);
                    Messenger.getInstance().trigger(SERVICES_API_USER_WORKOUTS_CHANGED);

                    if (requestCallback != null) { requestCallback.onResolved(null, object); }
                }
            }
        }, "", ids);
    }
    /**
     * Returns the cached workouts of the UTC day containing the given time, or an empty list when
     * that day is not cached.
     */
    public List<UserWorkoutObject> getWorkouts(DateTime day_datetime_arg) {
        DateTime startOfDay = DateUtils.toMidnightUTC(day_datetime_arg);
        // The key is midnight UTC in seconds, so it matches only workouts whose workout_date holds
        // that exact value.
        Long startOfDayTimestamp = startOfDay.getMillis()/1000;
        List<UserWorkoutObject> workouts = new ArrayList<>();
        try {
            // The loader returns null, which makes Guava's get throw for an uncached day; the
            // empty catch then leaves the new empty list. A hit returns the cache's own list, so
            // changing it changes the cache.
            workouts = workoutsCache.get(startOfDayTimestamp);
        }
        catch (Exception e) {
        }
        return workouts;
    }
    public void addWorkoutsToCache(List<UserWorkoutObject> workouts) {
        // Null or empty input leaves the cache and its lists untouched.
        if (workouts == null || workouts.size() < 1) { return; }
        for (UserWorkoutObject workout : workouts) {
            Long startOfDayTimestamp = workout.getWorkout_date();
            // Clears every day present in the batch first, so a repeated fetch replaces those days
            // instead of appending duplicates; days not in the batch keep their lists.
            workoutsCache.invalidate(startOfDayTimestamp);
        }
        for (UserWorkoutObject workout : workouts) {
            Long startOfDayTimestamp = workout.getWorkout_date();
            List<UserWorkoutObject> workoutsForStartOfDay = null;
            try {
                // Throws for a day not yet refilled in this batch, leaving null; later workouts of
                // the same day find the list created by the first. Example: two workouts on one
                // day yield a single list of two.
                workoutsForStartOfDay = workoutsCache.get(startOfDayTimestamp);
            }
            catch (Exception e) {
            }
            if (workoutsForStartOfDay == null) {
                workoutsForStartOfDay = new ArrayList<>();
            }
            workoutsForStartOfDay.add(workout);
            // Putting the list back matters for a day's first workout, whose list is new; past
            // 1000 days the cache evicts entries.
            workoutsCache.put(startOfDayTimestamp, workoutsForStartOfDay);
        }
    }
    /**
     * Discards all day entries by building a new cache; the loader never supplies values, so
     * entries exist only through put.
     */
    public void resetWorkoutCache() {
        CacheLoader<Long, List<UserWorkoutObject>> loader = new CacheLoader<Long, List<UserWorkoutObject>>() {
            public List<UserWorkoutObject> load(Long key) {
                return null;
            }
        };

        workoutsCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .build(loader);
    }

    /**
     * Builds local midnight of the first day of the given month in the default time zone.
     */
    private DateTime getFirstDayOfMonth(int yearArg, int monthArg) {
        // Starts from the current moment; the lenient chronology lets out-of-range fields roll
        // over instead of throwing.
        DateTime startDateTime = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        startDateTime = startDateTime.withYear(yearArg);
        startDateTime = startDateTime.withMonthOfYear(monthArg);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDateTime.toDate());
        // Day, hour, minute, second and millisecond are each set to their smallest value, giving
        // day 1 at 00:00:00.000.
        calendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(calendar.MINUTE));
        calendar.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(calendar.MILLISECOND));

        return new DateTime(calendar.getTime());
    }

    /**
     * Converts each element through klass's public constructor taking one JSONObject; input must
     * not be null. Elements that fail, such as a non-object element or a class lacking that
     * constructor, are logged and skipped, so the list can be shorter than the array.
     */
    public static <OBJECT_CLASS> List<OBJECT_CLASS> jsonArrayToList(JSONArray input, Class<OBJECT_CLASS> klass) {
        List<OBJECT_CLASS> output = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            try {
                // Looked up for each element, so if the constructor is missing every element fails
                // and the result is empty.
                Constructor<OBJECT_CLASS> ctor = klass.getConstructor(JSONObject.class);
                OBJECT_CLASS item = ctor.newInstance(input.get(i));
                output.add(item);
            }
            catch (Exception e) {
                FZLog.eThrow(TAG, e);
            }
        }
        return output;
    }
    /**
     * Recursively removes keys whose value is null from JSON objects, in place. Example:
     * {"a":null,"b":[{"c":null},null]} becomes {"b":[{},null]}, since null array elements are kept
     * and other values are ignored.
     */
    public static void stripNulls(Object object) {
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray)object;
            for (Object child : array) {
                stripNulls(child);
            }
        }
        else if (object instanceof JSONObject) {
            JSONObject dict = (JSONObject)object;
            // Iterates over a copy of the keys so removing from dict during the loop does not
            // disturb the iteration.
            Set<String> set = new HashSet<>(dict.keySet());
            for (String key : set) {
                Object child = dict.get(key);
                if (child == null) {
                    dict.remove(key);
                }
                else {
                    stripNulls(child);
                }
            }
        }
    }
}
