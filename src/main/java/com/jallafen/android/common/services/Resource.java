/*
 * Keeps the on-disk API cache filled in three steps that run as one promise chain: seeding from a
 * bundled asset file, fetching every exercise detail missing from the cache, and asking the server
 * which exercises changed since the last sync. The singleton starts the chain when created and
 * again on every connectivity change, and a running flag keeps passes from overlapping. Progress
 * survives restarts through three timestamps in StaticPrefs, and each step reads its own timestamp
 * to decide whether to skip or where to start. Every step writes through the UrlDiskCache
 * singleton and handles one item per posted Handler callback.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.utils.StaticPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Resource implements NetworkReceiver.InternetConnectionChangedListener {

    /**
     * Time in milliseconds of the last complete sync pass; sync sends it as if-modified-since and,
     * while it is unset, falls back to the seed timestamp.
     */
    public static final String RESOURCE_SYNCED_TIMESTAMP = "RESOURCE_SYNCED_TIMESTAMP";
    /**
     * Holds the timestamp from the first line of seed.txt once every seed line has been written,
     * so seeding reruns only when the bundled file carries a different timestamp.
     */
    public static final String RESOURCE_SEEDED_TIMESTAMP = "RESOURCE_SEEDED_TIMESTAMP";
    /**
     * Set when every listed exercise is in the disk cache; any value above zero skips augmentation
     * until reset clears it.
     */
    public static final String RESOURCE_AUGMENTED_TIMESTAMP = "RESOURCE_AUGMENTED_TIMESTAMP";
    private static final String TAG = "Resource";
    private static Resource instance;
    /**
     * True from the start of run until the chain settles; a run call in between returns at once.
     */
    private boolean isRunning;

    /**
     * Creating the instance also registers the connectivity listener and starts the first pass, so
     * the first call has side effects.
     */
    public static synchronized Resource getInstance() {
        if (instance == null) {
            instance = new Resource();
            Log.i(TAG, "Resource");
        }
        return instance;
    }

    private Resource() {

        // Registered before the first run so that later connectivity changes also restart the
        // chain.
        NetworkReceiver.getSharedReceiver().addInternetConnectionChangedListener(this);

        run();
    }

    /**
     * Called for both connect and disconnect; when offline the augment or sync step rejects at
     * once, and if a pass is already running the call does nothing.
     */
    @Override
    public void internetConnectionChanged(boolean connected) {

        run();
    }

    public void run() {

        // stop if already running
        if (isRunning) return;

        // if not running, executing a new chain of promises
        isRunning = true;
        // Each DonePipe runs only after the previous promise resolves, so a rejection while
        // seeding skips augmenting and syncing and goes straight to the fail callback.
        seedResources().
                then(new DonePipe() {
                    public Promise pipeDone(Object result) {

                        return augmentResources();
                    }
                }).
                then(new DonePipe() {
                    public Promise pipeDone(Object result) {

                        return syncResources();
                    }
                }).
                done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {

                        Log.i(TAG, "done");
                    }
                }).
                fail(new FailCallback() {
                    public void onFail(Object rejection) {

                        // Every rejection created in this class is a Throwable, which this cast
                        // relies on.
                        Throwable t = (Throwable) rejection;
                        Log.e(TAG, t.getMessage() + "");
                        Log.e(TAG, Log.getStackTraceString(t) + "");
                    }
                }).
                always(new AlwaysCallback() {
                    public void onAlways(Promise.State state, Object result, Object rejection) {

                        // Runs on both outcomes, so a failed pass still lets the next run start.
                        isRunning = false;
                    }
                });
    }

    /**
     * Clears only the progress markers, not the disk cache; on the next run seeding repeats unless
     * the seed file's timestamp is 0, augmentation rechecks every exercise, and sync asks with
     * initial=1.
     */
    public void reset() {

        StaticPrefs.remove(RESOURCE_SEEDED_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_AUGMENTED_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_SYNCED_TIMESTAMP);
    }

    /**
     * Reads only the first line of the bundled seed.txt as a Long; a missing file, an empty file
     * or a non-number all yield 0.
     */
    private Long readSeedTimestamp() {

        Long timestamp = 0L;
        try {

            InputStream is = Application.getInstance().getAssets().open("seed.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            reader.close();
            timestamp = Long.valueOf(line);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(ex) + "");
        }

        return timestamp;
    }

    private Promise seedResources() {

        final Deferred deferred = new DeferredObject();

        // if the resources were already seeded, skip
        Long lastSeededTimestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);
        Long seedTimestamp = readSeedTimestamp();
        // Example: nothing stored gives 0, and a file timestamp of 1500 seeds; after success 1500
        // is stored and later runs skip. If the file cannot be read, its 0 equals the default 0
        // and seeding is skipped rather than failed.
        if (seedTimestamp.equals(lastSeededTimestamp)) {
            Log.i(TAG, "resources seeded on " + lastSeededTimestamp + ", skipping");
            deferred.resolve(null);
            return deferred.promise();
        }

        // if no logged in user, stop
        if (!UserInfoCache.isLoggedIn()) {
            Throwable t = new Throwable("Refusing to seed: not logged in");
            deferred.reject(t);
            return deferred.promise();
        }

        // open the seed file
        try {

            InputStream is = Application.getInstance().getAssets().open("seed.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            reader.readLine(); // read past the timestamp line
            // Returns right away; the remaining lines are read in posted callbacks and the
            // deferred settles later inside readSeedLine.
            readSeedLine(reader, deferred);

        } catch (Throwable t) {

            Log.e(TAG, t.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(t) + "");
            t = new Throwable("Failed to seed: seed file not found", t);
            deferred.reject(t);
            return deferred.promise();
        }

        return deferred.promise();
    }

    /**
     * Handles one line per call and schedules the next call from a Handler callback 10 ms later,
     * so it recurses across messages rather than on the stack; the calling thread must have a
     * Looper. The deferred settles once: resolved at end of file, or rejected on logout, a
     * malformed line or a read error, each closing the reader first.
     */
    private void readSeedLine(final BufferedReader reader, final Deferred deferred) {

        try {

            final String line = reader.readLine();
            if (line == null) {
                // no more lines; stop reading and resolve the promise
                closeReader(reader);
                // Recorded only after every line is written; stopping midway leaves the old value,
                // so the next run restarts from the top of the file.
                StaticPrefs.putLong(RESOURCE_SEEDED_TIMESTAMP, readSeedTimestamp());
                deferred.resolve(null);
                return;
            }

            // if no logged in user, stop
            if (!UserInfoCache.isLoggedIn()) {
                closeReader(reader);
                Throwable t = new Throwable("Refusing to seed: not logged in");
                deferred.reject(t);
                return;
            }

            // The line is read now; parsing it and writing it to the cache happen in the posted
            // callback.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    // A line needs at least two single spaces: the first field is ignored, the
                    // second is the URL, and everything after the second space is stored unchanged
                    // as the JSON body.
                    Pattern pattern = Pattern.compile("^([^ ]+)? ([^ ]+)? (.+)$");
                    Matcher matcher = pattern.matcher(line);
                    if (!matcher.find()) {
                        closeReader(reader);
                        Throwable t = new Throwable("Failed to read seed line: unexpected format");
                        deferred.reject(t);
                        return;
                    }

                    String url = matcher.group(2);
                    String json = matcher.group(3);

                    UrlDiskCache udc = UrlDiskCache.getInstance();
                    Log.i(TAG, "seed url " + url);
                    // Stored under the key for a GET of this URL, the same key that
                    // contains("GET:" + url) looks up.
                    udc.putString(url, json);

                    // recurse for next line
                    readSeedLine(reader, deferred);
                }
            }, 10L);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(e) + "");
            closeReader(reader);
            Throwable t = new Throwable("Failed to seed: file read error", e);
            deferred.reject(t);
        }
    }

    /**
     * Close errors are logged and dropped, so they never change how the deferred settles.
     */
    private void closeReader(BufferedReader reader) {

        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Lists all exercise summaries, then fetches details for those whose detail URL is not yet
     * cached. Only full success sets the augmented timestamp, so after a failure the next run
     * lists again and fetches only what is still missing.
     */
    private Promise augmentResources() {

        final Deferred deferred = new DeferredObject();

        // if the resources were already augmented, skip
        Long timestamp = StaticPrefs.getLong(RESOURCE_AUGMENTED_TIMESTAMP, 0L);
        if (timestamp > 0) {
            Log.i(TAG, "resources augmented on " + timestamp + ", skipping");
            deferred.resolve(null);
            return deferred.promise();
        }

        // if no logged in user, ignore
        if (!UserInfoCache.isLoggedIn()) {
            Throwable t = new Throwable("Refusing to augment: not logged in");
            deferred.reject(t);
            return deferred.promise();
        }

        // if not connected, ignore
        if (!isConnected()) {
            Throwable t = new Throwable("Refusing to augment: no internet connection");
            deferred.reject(t);
            return deferred.promise();
        }

        // GET /exercises
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("summary", "true");
            put("fetch_all", "true");
        }};

        Exercise.index(params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Api.ApiResponse>() {

            public void onDone(Api.ApiResponse response) {

                // Raw cast: the listing response's result must be a List of Exercise.
                List<Exercise> exercises = (List) response.getResult();

                // build a list of exercises not in the disk cache
                UrlDiskCache udc = UrlDiskCache.getInstance();
                List<Long> remaining = new ArrayList();
                for (Exercise exercise : exercises) {

                    // build the exercise url
                    String url = Application.getInstance().getString(R.string.api_base_url);
                    url += "/exercises/" + exercise.getExerciseId();

                    // if not in the disk cache, add to the list
                    if (!udc.contains("GET:" + url)) {
                        remaining.add(exercise.getExerciseId());
                    }
                }

                // retrieve all the exercises not in the disk cache
                fetchExercise(remaining, deferred);
            }
        }).fail(new FailCallback<String>() {

            public void onFail(String message) {

                Throwable t = new Throwable("Failed to augment: " + message);
                deferred.reject(t);
            }
        });

        return deferred.promise();
    }

    /**
     * Fetches one exercise per posted callback, taking IDs from the end of the list, so the list
     * is consumed in reverse and changed in place. Login and connectivity are rechecked before
     * each item; an empty list, including one empty from the start, resolves and records the
     * augmented time.
     */
    private void fetchExercise(final List<Long> buffer, final Deferred deferred) {

        if (buffer.size() < 1) {
            StaticPrefs.putLong(RESOURCE_AUGMENTED_TIMESTAMP, System.currentTimeMillis());
            deferred.resolve(null);
            return;
        }

        // if no logged in user, stop
        if (!UserInfoCache.isLoggedIn()) {
            Throwable t = new Throwable("Refusing to augment: not logged in");
            deferred.reject(t);
            return;
        }

        // if not connected, stop
        if (!isConnected()) {
            Throwable t = new Throwable("Refusing to augment: no internet connection");
            deferred.reject(t);
            return;
        }

        new Handler().postDelayed(new Runnable() {

            public void run() {

                // retrieve an exercise
                final Long exerciseId = buffer.remove(buffer.size() - 1);
                Exercise.show(exerciseId, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {

                    public void onDone(Object response) {

                        // if the response failed
                        if (response == null) {
                            // A null response counts as failure even though the request itself
                            // completed.
                            Throwable t = new Throwable("Failed to augment: failed exercise request");
                            deferred.reject(t);
                            return;
                        }

                        // otherwise, recurse to augment the next exercise
                        Log.i(TAG, "augment exercise " + exerciseId);
                        fetchExercise(buffer, deferred);

                    }
                }).fail(new FailCallback<String>() {

                    public void onFail(String message) {

                        Throwable t = new Throwable("Failed to augment: " + message);
                        deferred.reject(t);

                    }
                });
            }
        }, 1);
    }

    /**
     * Asks the server which exercises changed and refetches them plus the summary listing; the
     * /sync call itself uses the Ignore cache policy.
     */
    private Promise syncResources() {

        final Deferred deferred = new DeferredObject();

        // check logged in and connected
        if (!UserInfoCache.isLoggedIn()) {
            Throwable t = new Throwable("Refusing to sync: not logged in");
            deferred.reject(t);
            return deferred.promise();
        }
        if (!isConnected()) {
            Throwable t = new Throwable("Refusing to sync: no internet connection");
            deferred.reject(t);
            return deferred.promise();
        }

        // read timestamps
        Long seededTimestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);
        Long syncedTimestamp = StaticPrefs.getLong(RESOURCE_SYNCED_TIMESTAMP, 0L);

        // create params
        Map<String, Object> params = new HashMap();
        // First sync falls back to the seed time and adds initial=1. Example: synced unset and
        // seeded 1500 give if-modified-since=1500 and initial=1; after a full sync the stored
        // completion time replaces 1500.
        if (syncedTimestamp < 1L) {
            syncedTimestamp = seededTimestamp;
            params.put("initial", "1");
        }
        params.put("if-modified-since", syncedTimestamp);

        // url
        String url = Application.getInstance().getString(R.string.api_base_url);
        url += "/sync";

        // make the request
        Api.getInstance().get(url, params, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {

            public void onResolved(Throwable e, Api.ApiResponse response) {

                // report errors
                if (e != null) {
                    // The error is passed to resolve, not reject, so the chain reaches done and
                    // the synced timestamp is not written.
                    deferred.resolve(e);
                    return;
                }

                // get the sync exercise list
                JSONObject data = (JSONObject) response.getJson();
                JSONArray exercises = data.getJSONArray("exercises");

                // if the list is empty, stop now (no need to hit the server)
                if (exercises.size() < 1) {
                    deferred.resolve(null);
                    return;
                }

                // build the resource url list from the exercise list
                List<String> urls = new ArrayList();

                for (int index = 0; index < exercises.size(); index++) {
                    Long exerciseId = exercises.getLong(index);
                    String exerciseUrl = Application.getInstance().getString(R.string.api_base_url);
                    exerciseUrl += "/exercises/" + exerciseId;
                    urls.add(exerciseUrl);
                }

                // add the summary exercise list as a resource url
                String indexUrl = Application.getInstance().getString(R.string.api_base_url);
                indexUrl += "/exercises?summary=true&fetch_all=true";
                // Added last, and fetchUrl takes from the end, so the summary listing is fetched
                // first and the exercises after it in reverse order.
                urls.add(indexUrl);

                // read the list
                fetchUrl(urls, deferred);
            }
        });

        return deferred.promise();
    }

    /**
     * Same pattern as fetchExercise: one URL per posted callback, taken from the end of the list,
     * with login and connectivity rechecked first; the synced timestamp is written only when the
     * list empties.
     */
    private void fetchUrl(final List<String> buffer, final Deferred deferred) {

        // finished when buffer is empty
        if (buffer.size() < 1) {
            StaticPrefs.putLong(RESOURCE_SYNCED_TIMESTAMP, System.currentTimeMillis());
            deferred.resolve(null);
            return;
        }

        // if no logged in user, stop
        if (!UserInfoCache.isLoggedIn()) {
            Throwable t = new Throwable("Refusing to sync: not logged in");
            deferred.reject(t);
            return;
        }

        // if not connected, stop
        if (!isConnected()) {
            Throwable t = new Throwable("Refusing to sync: no internet connection");
            deferred.reject(t);
            return;
        }

        // read and process urls on a delay
        new Handler().postDelayed(new Runnable() {

            public void run() {

                // retrieve a url
                String full = buffer.remove(buffer.size() - 1);

                // split the url into location and params
                String[] parts = full.split("\\?");
                final String location = parts[0];
                // Given the full URL, so the query part becomes the request parameters.
                Map<String, Object> params = QueryString.params(full);

                // make the request
                Api.getInstance().get(location, params, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {

                    public void onResolved(Throwable e, Api.ApiResponse response) {

                        if (e != null) {
                            // As in syncResources, an error resolves the deferred and ends the
                            // loop without setting the synced timestamp.
                            deferred.resolve(e);
                            return;
                        }

                        // put the response in the disk cache
                        UrlDiskCache udc = UrlDiskCache.getInstance();
                        // Keyed by location alone, which is the URL without its query string.
                        udc.putString(location, response.getJson().toJSONString());

                        // recurse to next url
                        Log.i(TAG, "sync url " + location);
                        fetchUrl(buffer, deferred);
                    }
                });
            }
        }, 1);
    }

    /**
     * Looks only at the active network; having none counts as offline.
     */
    private boolean isConnected() {

        ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return isConnected;
    }
}
