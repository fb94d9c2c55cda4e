/*
 * Builds JSON HTTP requests and sends them through one lazily created Volley executor. A
 * RequestHelper supplies the base URL and endpoint path; getRequest adds the JSON content type,
 * the Accept header, the token headers when asked for and a FastJSON preprocessor; helper.build
 * then adds the call's parameters before the request runs. The named calls wrap this for sync,
 * badges, workouts, plans, exercises and favorites. Plan fetches also look up which referenced
 * exercises are not stored locally, fetch those in one further request and save each one. The
 * timeout is carried by the shared executor's retry policy, which each request-building call
 * overwrites.
 */
package com.jallafen.android.common.requests;

import android.util.Log;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.HttpClientStack;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.database.ExerciseManager;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.sync.SyncResponseObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.volley.VolleyExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppRequest {
	
	private static String TAG = "AppRequest";

	public static final String POST = "POST:";
	public static final String PUT = "PUT:";
	public static final String DELETE = "DELETE:";
	public static final String GET = "GET:";
	
	/** The executor **/
	private static VolleyExecutor mExecutor;
	/**
	 * Creates the executor on first use over an HttpClientStack built from
	 * FuzzyCookieMonster.getClient(); later calls return the same instance until clearExecutor
	 * runs.
	 */
	public static VolleyExecutor getExecutor() {
		if (mExecutor == null)
			mExecutor = new VolleyExecutor(new HttpClientStack(FuzzyCookieMonster.getClient()));
		// Resets the policy to the default timeout on every call, so a longer timeout set for an
		// earlier request does not carry over. The arguments are 0 retries and a backoff
		// multiplier of 1.0.
		mExecutor.setRetryPolicy(new DefaultRetryPolicy(sDEFAULT_TIMEOUT, 0, 1.0f));
		return mExecutor;
	}
	public static void clearExecutor() {
		// The next getExecutor call then builds a fresh executor and a fresh HttpClientStack.
		mExecutor = null;
	}
	
	/**
	 * Timeouts are in milliseconds, as DefaultRetryPolicy takes them: 15000 is 15 s, 30000 is 30 s
	 * and 120000 is 2 min. The two public values are not final, so other code can reassign them.
	 */
	private static int sDEFAULT_TIMEOUT = 15000;
	public static int LONG_TIMEOUT = 30000;
	public static int LONGEST_TIMEOUT = 120000;

	static DataRequest getRequest(int timeout) {
		DataRequest request = new DataRequest(AppRequest.getExecutor());
		// Must run after getExecutor, which has just reset the policy to 15000 ms. Reversing the
		// order would lose the requested timeout. For example, a timeout of 30000 gives a 30 s
		// policy here, and the same value is set on the underlying request.
		mExecutor.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1.0f));
		request.getRequest().setTimeOut(timeout);
		return request;
	}
	
	private static DataRequest getRequest(String url, boolean authHeader, int timeout) {
		DataRequest request = getRequest(timeout);
		request.setUrl(url);
		request.setContentType("application/json; charset=utf-8");
		// Token headers are sent only when the caller asks for them and a user is logged in. The
		// API-TOKEN header is skipped if the token is null or empty, but the empty
		// If-Modified-Since header is still added in that case.
		if (authHeader && UserInfoCache.isLoggedIn()) {
			UserInfoObject user = UserInfoCache.getSharedInstance().getData();
			String auth = user.getAuth_token();
			if (StringUtils.stringNotNullOrEmpty(auth))
				request.addHeader("API-TOKEN", auth);
			request.addHeader("If-Modified-Since", "");
		}
		request.addHeader("Accept", "application/json");
		// Added to every request; the callbacks below treat getData() as a fastjson JSONObject or
		// JSONArray.
		request.addPreprocessor(new FastJSONPreprocessor<Object>());
		return request;
	}

	// just call execute(helper, "end/point")
	public static void execute(RequestHelper helper, boolean authHeader, RequestCallback requestCallback, 
			String endpoint, Object... params) {
		// Same as the overload below, using the 15000 ms default timeout.
		execute(helper, authHeader, requestCallback, endpoint, sDEFAULT_TIMEOUT, params);
	}
	
	// network call where you determine the timeout
	public static void execute(RequestHelper helper, boolean authHeader, RequestCallback requestCallback, 
			String endpoint, Integer timeOut, Object... params) {
		// Parameters do not go into this URL; helper.build receives them and adds them to the
		// already configured request. execute must come last so that the URL, headers and
		// parameters are all in place before sending.
		DataRequest request = getRequest(getHelperUrl(helper, endpoint), authHeader, timeOut);
		helper.build(request, params);
		request.execute(requestCallback);
	}

	// network call where you don't use a RequestHelper
	public static void execute(String url, boolean authHeader, RequestCallback requestCallback) {
		// Uses the URL exactly as given, with the default timeout and no RequestHelper parameters.
		DataRequest request = getRequest(url, authHeader, sDEFAULT_TIMEOUT);
		request.execute(requestCallback);
	}

	/**
	 * Appends the helper's endpoint after a slash only when it is non-empty. For example, base "B"
	 * and endpoint "7" give "B/7", while a null or empty endpoint leaves "B" unchanged.
	 */
	public static String getHelperUrl(RequestHelper helper, String endpoint) {
		String url = helper.getUrl();
		String helperEndpoint = helper.getEndpoint(endpoint);
		if (StringUtils.stringNotNullOrEmpty(helperEndpoint))
			url += "/" + helperEndpoint;
		return url;
	}
	
	public static String getFullHelperUrl(RequestHelper helper, String endpoint, Object... params) {
		String url = getHelperUrl(helper, endpoint);
		// Adds a query string only when getParams returns a non-empty map. getParams is called up
		// to three times with the same arguments.
		if (helper.getParams(params) != null && helper.getParams(params).values().size() > 0) {
			Map<String, String> paramsMap = helper.getParams(params);
			String qs = QueryString.createQueryString(paramsMap);
			url += "?" + qs;
		}
		return url;
	}
	
	public static void callSync(final ObjectReceiver<SyncResponseObject> syncResponseObjectReceiver) {
		AppRequest.execute(RequestHelper.SYNC, true, new RequestCallback() {
			@Override
			public void done(RequestResponse response, Throwable t, String error) {
				// Receiver gets a SyncResponseObject built from the JSON body on a valid response
				// and null otherwise, so it must handle null.
				if (AppResponseHelper.isValidResponse(response, t, error)) {
					SyncResponseObject responseObject = new SyncResponseObject((JSONObject) response.getData());
					syncResponseObjectReceiver.onObjectReceived(responseObject);
				}
				else {
					syncResponseObjectReceiver.onObjectReceived(null);
				}
			}
		}, "");
	}

	// fetches the badges with the given IDs
    public static void getBadges(RequestCallback callback, Object... uids) {
        // Sent without token headers; the IDs go to helper.build as parameters.
        AppRequest.execute(RequestHelper.BADGES, false, callback, "", uids);
    }

    public static void getWorkouts(RequestCallback callback, Object... uids) {
        // Same shape as getBadges but sends the token headers.
        AppRequest.execute(RequestHelper.WORKOUTS_FULL_IDS, true, callback, "", uids);
    }

    // fetches the plans with the given IDs and downloads any exercises they
    // reference that aren't stored yet
    public static void getPlans(final RequestCallback callback, Object... uids) {
        AppRequest.execute(RequestHelper.PLANS, false, new RequestCallback() {
			@Override
			public void done(RequestResponse planResponse, Throwable planT, String planError) {
				// Plan-exercise downloads are started for each plan, but they finish
				// asynchronously, so callback.done runs before those exercises are saved. The
				// callback always receives the original response, error and throwable unchanged,
				// including when the data is null or not an array.
				if (planResponse != null && planResponse.getData() instanceof JSONArray) {
					JSONArray allPlans = (JSONArray) planResponse.getData();
					for (int i = 0; i < allPlans.size(); i++) {
						JSONObject plan = allPlans.getJSONObject(i);
						downloadMissingExercises(plan, null);
					}
					if (callback != null)
						callback.done(planResponse, planT, planError);
				}
				else {
					if (callback != null)
						callback.done(planResponse, planT, planError);
				}			
			}
        }, "", uids);
    }
    
    // fetches a single plan from the given endpoint and downloads any
    // exercises it references that aren't stored yet
    public static void getPlan(final RequestCallback callback, String endPoint) {
        // The given endPoint becomes the URL path after the helper's base, with no ID parameters.
        // Handles a single-object body the way getPlans handles an array.
        AppRequest.execute(RequestHelper.PLANS, false, new RequestCallback() {
			@Override
			public void done(RequestResponse planResponse, Throwable planT, String planError) {
				if (planResponse != null && planResponse.getData() instanceof JSONObject) {
					JSONObject planObj = (JSONObject) planResponse.getData();
					downloadMissingExercises(planObj, null);
					if (callback != null)
						callback.done(planResponse, planT, planError);
				}
				else {
					if (callback != null)
						callback.done(planResponse, planT, planError);
				}		
			}
		}, endPoint);
    }

    // fetches the exercises with the given IDs
    public static void getExercises(RequestCallback callback, Object... uids) {
        // Also used by downloadMissingExercises to fetch only the IDs not stored locally.
        AppRequest.execute(RequestHelper.EXERCISES, false, callback, "", uids);
    }

    // fetches the favorites with the given IDs
    public static void getFavorites(AppRequestCallback<JSONArray> requestCallback, Object... uids) {
        // Sent with token headers; the typed callback is passed through as a plain
        // RequestCallback.
        AppRequest.execute(RequestHelper.FAVORITE_EXERCISES, true, requestCallback, "", uids);
    }

    // fetches all favorites
    public static void getAllFavorites(AppRequestCallback<JSONArray> requestCallback) {
        // No ID parameters are given, so the helper builds the request with an empty parameter
        // list.
        AppRequest.execute(RequestHelper.ALL_FAVORITES, true, requestCallback, "");
    }

    // download the exercises referenced by a plan that aren't stored locally
    private static void downloadMissingExercises(JSONObject jsonObject, final VoidCallback callback) {
        // Flattens the plan into the exercise and alternate IDs it references before checking
        // which ones are stored.
        final List<Integer> allIds = allExerciseIds(jsonObject);
        downloadMissingExercises(allIds, callback);
    }

    // downloads and saves the exercises among the given IDs that aren't stored locally
    public static void downloadMissingExercises(final List<Integer> allIds, final VoidCallback callback) {
        try {
            List<Integer> missingIds = ExerciseManager.getSharedInstance().missingExerciseIds(allIds);
            // With nothing missing, the callback runs at once on the calling thread and no request
            // is sent.
            if (missingIds.size() < 1) {
                // nothing to download
                if (callback != null)
                    callback.done();
                return;
            }
            // One request covers every missing ID. Each array item is saved as an ExerciseObject,
            // and the callback runs whether or not the body was an array, so done() means
            // finished, not succeeded.
            getExercises(new RequestCallback() {
                @Override
                public void done(RequestResponse exerciseResponse, Throwable exerciseT, String exerciseError) {
                    if (exerciseResponse != null && exerciseResponse.getData() instanceof JSONArray) {
                        JSONArray exercises = (JSONArray) exerciseResponse.getData();
                        for (int i = 0; i < exercises.size(); i++) {
                            JSONObject exerciseItem = exercises.getJSONObject(i);
                            ExerciseObject exerciseObject = new ExerciseObject(exerciseItem);
                            exerciseObject.save();
                        }
                    }
                    if (callback != null)
                        callback.done();
                }
            }, missingIds.toArray());
        }
        catch (Exception e) {
            // Any exception from the lookup or from starting the request is logged with its stack
            // trace, and the callback still runs so callers are not left waiting.
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
            if (callback != null)
                callback.done();
        }
    }

    // loop through a plan to find all exercise IDs
    private static List<Integer> allExerciseIds(JSONObject plan) {
        // Walks plan.workouts[].exercises[], treating any missing array as empty, and adds each
        // alternate id before the exercise's own exercise_id. Duplicates are kept. For example,
        // one workout holding {exercise_id:4, alternate_exercises:[{id:9}]} gives [9, 4].
        ArrayList<Integer> allIds = new ArrayList<Integer>();
        JSONArray allWorkouts = plan.getJSONArray("workouts");
        if (allWorkouts == null)
            allWorkouts = new JSONArray();
        for (int i = 0; i < allWorkouts.size(); i++) {
            JSONArray allExercises = allWorkouts.getJSONObject(i).getJSONArray("exercises");
            if (allExercises == null)
                allExercises = new JSONArray();
            for (int j = 0; j < allExercises.size(); j++) {
                JSONObject exercise = allExercises.getJSONObject(j);
                Integer exerciseId = exercise.getInteger("exercise_id");
                JSONArray altExercises = exercise.getJSONArray("alternate_exercises");
                if (altExercises == null)
                    altExercises = new JSONArray();
                for (int k = 0; k < altExercises.size(); k++) {
                    Integer altExerciseId = altExercises.getJSONObject(k).getInteger("id");
                    allIds.add(altExerciseId);
                }
                allIds.add(exerciseId);
            }
        }
        return allIds;
    }

    /**
     * Completion-only callback used by the exercise download; NULL_CALLBACK's done() does nothing.
     */
    private interface VoidCallback {
        public static final VoidCallback NULL_CALLBACK = new VoidCallback() {
            @Override
            public void done() {
                // GENERIC CALLBACK, FOR WHEN YOU JUST CARE ABOUT COMPLETION, NOT RESPONSE
            }
        };
        public void done();
    }

}
