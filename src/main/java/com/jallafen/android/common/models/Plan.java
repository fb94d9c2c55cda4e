/*
 * Turns workout plan JSON into plan models and fetches plans from the workout-plans API, wrapping
 * each Api callback in a jdeferred promise. The constructor copies a field only when its key is
 * present, so absent keys keep the defaults, and it builds nested PlanWorkout objects sorted by
 * sort order. index resolves a list of plans and then calls downloadMissingPlans, which calls show
 * for each listed id not yet in UrlDiskCache. show writes the plan JSON to the disk cache under
 * "GET:" plus the plan's URL, the key that cachedPlan and hasCachedPlan read. cachedPlans fills a
 * static in-memory map from the disk-cached index response.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Plan implements Serializable {
	/**
	 * Static map shared by all callers, keyed by plan id; within this class only cachedPlans(List)
	 * writes to it, and entries are never removed.
	 */
	private static Map<Long, Plan> cachedPlans = new HashMap<Long, Plan>();
	
	/**
	 * These defaults survive whenever the JSON lacks the key, so a plan parsed without "id" has id
	 * 0 and an empty name.
	 */
	protected Long planId = 0l;
	protected Integer gender = 0;
	protected Integer rating = 0;
	protected Integer recommendedLength = 0;
	protected String name = "";
	protected String planDescription = "";
	protected String dietKeyword = "";
	protected String videoUrl = "";
	protected String difficultyLevel = "";
	protected String largePlanImage = "";
	protected String slug = "";
	
	protected List<Integer> days = new ArrayList<Integer>();
	protected List<String> objectives = new ArrayList<String>();
	protected List<PlanWorkout> workouts = new ArrayList<PlanWorkout>();
	
	protected Boolean isPremium = false;
	protected Boolean isPublic = false;
	
	public Plan(JSONObject json) {
		if (json.getLong("id") != null) {
			planId = json.getLong("id");
		}
		
		if (json.getInteger("gender") != null) {
			gender = json.getInteger("gender");
		}
		
		if (json.getInteger("rating") != null) {
			rating = json.getInteger("rating");
		}
		
		if (json.getInteger("recommended_length") != null) {
			recommendedLength = json.getInteger("recommended_length");
		}
		
		if (json.getString("name") != null) {
			name = json.getString("name");
		}
		
		if (json.getString("plan_description") != null) {
			planDescription = json.getString("plan_description");
		}
		
		if (json.getString("diet_keyword") != null) {
			dietKeyword = json.getString("diet_keyword");
		}
		
		if (json.getString("video_url") != null) {
			videoUrl = json.getString("video_url");
		}
		
		if (json.getString("difficulty_level") != null) {
			difficultyLevel = json.getString("difficulty_level");
		}
		
		if (json.getString("large_plan_image") != null) {
			largePlanImage = json.getString("large_plan_image");
		}
		
		if (json.getString("slug") != null) {
			slug = json.getString("slug");
		}

		// When the key is present the list is rebuilt from the array; otherwise the empty default
		// list stays.
		if (json.get("days") != null) {
			days = new ArrayList<Integer>();
			JSONArray items = json.getJSONArray("days");
			for (int i = 0; i<items.size(); i++) {
				Integer item = items.getInteger(i);
				days.add(item);
			}
		}
		
		if (json.get("objectives") != null) {
			objectives = new ArrayList<String>();
			JSONArray items = json.getJSONArray("objectives");
			for (int i = 0; i<items.size(); i++) {
				String item = items.getString(i);
				objectives.add(item);
			}
		}
		
		if (json.get("workouts") != null) {
			workouts = new ArrayList<PlanWorkout>();
			JSONArray items = json.getJSONArray("workouts");
			for (int i = 0; i<items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				workouts.add(new PlanWorkout(item));
			}
			
			//Sort
			Collections.sort(workouts, new Comparator<PlanWorkout>() {
			    @Override
			    public int compare(PlanWorkout lhs, PlanWorkout rhs) {
			        // Collections.sort is stable, so workouts with equal sort order keep their
			        // JSON order; a workout without "sort_order" has 0, so orders 2, missing and 1
			        // end up as missing, 1, 2.
			        return lhs.getSortOrder().compareTo(rhs.getSortOrder());
			    }
			});
		}
		
		if (json.getBoolean("premium") != null) {
			isPremium = json.getBoolean("premium");
		}
		
		if (json.getBoolean("public") != null) {
			isPublic = json.getBoolean("public");
		}	
	}
	
	public Long getPlanId() { return planId; }
	public String getName() { return name; }
	public String getPlanDescription() { return planDescription; }
	public String getDietKeyword() { return dietKeyword; }
	public String getVideoUrl() { return videoUrl; }
	public String getDifficultyLevel() { return difficultyLevel; }
	/**
	 * Returns an empty string instead of null or an empty value.
	 */
	public String getLargePlanImage() { return StringUtils.stringNotNullOrEmpty(largePlanImage) ? largePlanImage : ""; }
	public String getSlug() { return slug; }
	/**
	 * Reads largePlanImage too, so the small and large image getters return the same URL.
	 */
	public String getSmallPlanImage() { return StringUtils.stringNotNullOrEmpty(largePlanImage) ? largePlanImage : ""; }

	public Integer getGender() { return gender; }
	public Integer getRating() { return rating; }
	
	public Boolean getIsPremium() { return isPremium; }
	public Boolean getIsPublic() { return isPublic; }
	public Integer getRecommendedLength() { return recommendedLength; }
	
	/**
	 * Falls back to a fresh empty list only if days is null; the other list getters return the
	 * field itself, so callers share and can change the plan's own list.
	 */
	public List<Integer> getDays() { return days != null ? days : new ArrayList<Integer>();  }
	public List<String> getObjectives() { return objectives; }
	public List<PlanWorkout> getWorkouts() { return workouts; }
	
	/**
	 * Built from the web base URL and the numeric id, not the slug.
	 */
	public String getLink() {
		String baseUrl = Application.getInstance().getString(R.string.web_base_url);
		return baseUrl + "/workout-plans/" + planId;
	}
	
	// Helper Methods
	// **************

	public static Promise index(final Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
		// Resolved with the ApiResponse whose result has been set to the parsed list of plans, or
		// rejected with the request's exception.
		final Deferred deferred = new DeferredObject<Api.ApiResponse, Throwable, Void>();
		String baseUrl = Application.getInstance().getString(R.string.api_base_url);
		String location = baseUrl + "/workout-plans";
		
		Api.getInstance().get(location, params, cachePolicy, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response) {
				if (exception != null) {
					deferred.reject(exception);
				} else {
					// The index response is expected to be a JSON array of plan objects.
					JSONArray items = (JSONArray) response.getJson();
					List<Plan> plans = Api.jsonArrayToList(items, Plan.class);
					response.setResult(plans);
					// Resolving before downloadMissingPlans means callers get the list without
					// waiting; each follow-up show request runs on its own and its promise is
					// ignored.
					deferred.resolve(response);
					
					// Download any missing plans
					downloadMissingPlans(items);
				}
			}
		});

		return deferred.promise();
	}
	
	public static Promise show(Object planIdOrSlug, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
		final Deferred deferred = new DeferredObject<Api.ApiResponse, Throwable, Void>();
		
		// Replaces a null map with an empty one, since downloadMissingPlans calls show with null
		// params.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		
		String baseUrl = Application.getInstance().getString(R.string.api_base_url);
		// planIdOrSlug is turned into text by concatenation, so a Long id or a slug string both
		// form the path.
		String location = baseUrl + "/workout-plans/" + planIdOrSlug;
		
		Api.getInstance().get(location, params, cachePolicy, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response) {
				if (exception != null) {
					deferred.reject(exception);
				} else {
					// Cache under both the id URL and the slug URL
					JSONObject json = (JSONObject) response.getJson();
					Plan plan = new Plan(json);
					
					String baseUrl = Application.getInstance().getString(R.string.api_base_url);
					String locationWorkoutId = baseUrl + "/workout-plans/" + plan.getPlanId();
					String locationSlug = baseUrl + "/workout-plans/" + plan.getSlug();
					// Writing both keys lets a plan fetched by slug later be found by id and the
					// reverse; for id 42 and slug "core" the entries are "GET:" plus
					// ".../workout-plans/42" and ".../workout-plans/core", and cachedPlan and
					// hasCachedPlan build the id form.
					UrlDiskCache.getInstance().putJson("GET:" + locationWorkoutId, json);
					UrlDiskCache.getInstance().putJson("GET:" + locationSlug, json);
					
					response.setResult(plan);
					deferred.resolve(response);
				}
			}
		});
		
		return deferred.promise();
	}
	
	/**
	 * Looks only at the id URL key on disk and returns null when nothing is stored there; the
	 * in-memory map is not consulted.
	 */
	public static Plan cachedPlan(Long planId) {
		// Get from cache
		Plan plan = null;
		String baseUrl = Application.getInstance().getString(R.string.api_base_url);
		String location = baseUrl + "/workout-plans/" + planId;
		JSONObject cachedJson = (JSONObject) UrlDiskCache.getInstance().getJson("GET:" + location);
		if (cachedJson != null) {
			plan = new Plan(cachedJson);
		}
		
		return plan;
	}
	
	public static Boolean hasCachedPlan(Long planId) {
		String baseUrl = Application.getInstance().getString(R.string.api_base_url);
		String location = baseUrl + "/workout-plans/" + planId;
		return (UrlDiskCache.getInstance().contains("GET:" + location));
	}

	/**
	 * Returns the shared static map itself rather than a copy, so it may hold plans beyond the
	 * requested ones. With an empty userPlans list the loop finds nothing missing and the map is
	 * returned at once.
	 */
	public static Map<Long, Plan> cachedPlans(List<UserPlan> userPlans) {
		// Check whether all plans are already cached
		Boolean allPlansInCache = true;
		for (UserPlan userPlan : userPlans) {
			if (!Plan.cachedPlans.containsKey(userPlan.getWorkoutPlanId())) {
				allPlansInCache = false;
				break;
			}
		}
		
		// If all there, return the in-memory cached plans right away
		Map<Long, Plan> cachedPlans;
		if (allPlansInCache) {
			cachedPlans = Plan.cachedPlans;
		} else {
			// Else, load the plans from the disk-cached index request
			Collection<Long> ids = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
				@Override
				public Long apply(UserPlan userPlan) { return userPlan.getWorkoutPlanId(); }
			});

			Map<String, Object> params = new HashMap<String, Object>();
			// The ids are joined with commas, so workout plan ids 3 and 7 give "3,7"; the
			// disk-cached index response is then looked up under RequestHelper.WORKOUT_PLAN_INDEX
			// with these params.
			params.put("with_ids", Joiner.on(",").join(ids));
			List<Plan> workoutPlans = new ArrayList<Plan>();
			JSONArray items = UrlDiskCache.getInstance().getArray(RequestHelper.WORKOUT_PLAN_INDEX, "", params);
			// No network request is made here: if no cached index is found, the map is returned
			// unchanged and the missing ids are checked again on the next call.
			if (items != null) {
				workoutPlans = Api.jsonArrayToList(items, Plan.class);
			}

			// Cache in memory
			for (Plan workoutPlan : workoutPlans) {
				Plan.cachedPlans.put(workoutPlan.getPlanId(), workoutPlan);
			}
			
			cachedPlans = Plan.cachedPlans;
		}
		
		return cachedPlans;
	}
	
	/**
	 * For each listed id without a disk entry, requests the plan with the Ignore cache policy;
	 * show then stores its JSON, so a later call skips that id.
	 */
	private static void downloadMissingPlans(JSONArray items) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject json = items.getJSONObject(i);
				Long planId = json.getLong("id");
				if (!hasCachedPlan(planId)) {
					Plan.show(planId, null, Api.HTTPCachePolicy.Ignore);
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first workout whose id equals the argument by value, or null
	 * when none match.
	 */
	public PlanWorkout workoutWithId(Long planWorkoutId) {
		for (PlanWorkout workout : workouts) {
			if (workout.getPlanWorkoutId().equals(planWorkoutId)) {
				return workout;
			}
		}

		return null;
	}
}
