/*
 * Parses a user's plan JSON, including nested rep-max entries, and provides static calls that
 * list, create and delete plans through the Api client, each returning a jdeferred Promise. Two
 * static caches sit on top of the disk cache: userPlanCache holds the plans read from the stored
 * current-plans response, and planWorkoutIdToUserPlanCache maps a plan workout id to the plan
 * containing it. On success, create and delete null both caches and refetch current plans,
 * resolving their own promise only after both refetches settle. cachedUserPlans and
 * userPlanForPlanWorkoutId never make requests and rebuild from the disk cache on demand.
 */
package com.jallafen.android.common.models;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.joda.time.DateTime;

/**
 * Represents a UserPlan.
 */
public class UserPlan implements Serializable {

  /**
   * Non-static inner class, so each instance keeps a reference to its enclosing UserPlan. It is
   * built only by the UserPlan constructor from each rep_maxes element, with 0 for any missing
   * field.
   */
  public class UserPlanRepMax implements Serializable {

    protected Long exerciseId;
    protected Long reps;
    protected Long weight;

    public UserPlanRepMax(JSONObject json) {
      this.exerciseId = 0l;
      this.reps = 0l;
      this.weight = 0l;

      if (json.getLong("exercise_id") != null) {
        this.exerciseId = json.getLong("exercise_id");
      }
      if (json.getLong("reps") != null) {
        this.reps = json.getLong("reps");
      }
      if (json.getLong("weight") != null) {
        this.weight = json.getLong("weight");
      }
    }

    public Long getExerciseId() {
      return this.exerciseId;
    }

    public Long getReps() {
      return this.reps;
    }

    public Long getWeight() {
      return this.weight;
    }
  }

  public static final String MODELS_USER_PLANS_REFRESHED =
      "models::user::plans::refreshed";

  /**
   * Built lazily by userPlanForPlanWorkoutId, where null means not built yet. It is shared by all
   * callers and cleared by create, delete and resetCaches.
   */
  protected static Map<Long, UserPlan> planWorkoutIdToUserPlanCache;
  /**
   * Memoized result of cachedUserPlans; while null, the next call reads the disk cache again.
   */
  protected static List<UserPlan> userPlanCache;

  protected Long userPlanId;
  protected Long userId;
  protected Long workoutPlanId;
  protected Long initialPlanWorkoutId;
  protected Boolean isActive;
  protected List<String> workoutDays;
  protected List<UserPlanRepMax> repMaxes;
  protected DateTime startedAt;
  protected DateTime createdAt;
  protected DateTime updatedAt;

  /**
   * Same default-then-override parsing as User: absent or null keys keep 0, false, empty lists or
   * the epoch.
   */
  public UserPlan(JSONObject json) {
    this.userPlanId = 0l;
    this.userId = 0l;
    this.workoutPlanId = 0l;
    this.initialPlanWorkoutId = 0l;
    this.isActive = false;
    this.workoutDays = new ArrayList<>();
    this.repMaxes = new ArrayList<>();
    this.startedAt = new DateTime(0l);
    this.createdAt = new DateTime(0l);
    this.updatedAt = new DateTime(0l);

    if (json.getLong("id") != null) {
      this.userPlanId = json.getLong("id");
    }
    if (json.getLong("user_id") != null) {
      this.userId = json.getLong("user_id");
    }
    if (json.getLong("workout_plan_id") != null) {
      this.workoutPlanId = json.getLong("workout_plan_id");
    }
    if (json.getLong("initial_plan_workout_id") != null) {
      this.initialPlanWorkoutId = json.getLong("initial_plan_workout_id");
    }
    if (json.getBoolean("active") != null) {
      this.isActive = json.getBoolean("active");
    }
    // Presence is checked with get, and the list is then replaced with a fresh one holding the
    // array's strings in order.
    if (json.get("workout_days") != null) {
      this.workoutDays = new ArrayList<>();
      final JSONArray items = json.getJSONArray("workout_days");
      for (int i = 0; i < items.size(); i++) {
        final String item = items.getString(i);
        this.workoutDays.add(item);
      }
    }
    if (json.get("rep_maxes") != null) {
      this.repMaxes = new ArrayList<>();
      final JSONArray items = json.getJSONArray("rep_maxes");
      for (int i = 0; i < items.size(); i++) {
        final JSONObject item = items.getJSONObject(i);
        this.repMaxes.add(new UserPlanRepMax(item));
      }
    }
    if (json.getLong("started_at") != null) {
      final Long timestamp = json.getLong("started_at");
      if (timestamp != null) {
        // Seconds from the server times 1000 give Joda milliseconds, so 60 becomes 60000 ms after
        // the epoch.
        this.startedAt = new DateTime(timestamp * 1000);
      }
    }
    if (json.getLong("created_at") != null) {
      final Long timestamp = json.getLong("created_at");
      if (timestamp != null) {
        this.createdAt = new DateTime(timestamp * 1000);
      }
    }
    if (json.getLong("updated_at") != null) {
      final Long timestamp = json.getLong("updated_at");
      if (timestamp != null) {
        this.updatedAt = new DateTime(timestamp * 1000);
      }
    }
  }

  public Long getUserPlanId() {
    return this.userPlanId;
  }

  public Long getUserId() {
    return this.userId;
  }

  public Long getWorkoutPlanId() {
    return this.workoutPlanId;
  }

  public Long getInitialPlanWorkoutId() {
    return this.initialPlanWorkoutId;
  }

  public Boolean getIsActive() {
    return this.isActive;
  }

  public List<String> getWorkoutDays() {
    return this.workoutDays;
  }

  public List<UserPlanRepMax> getRepMaxes() {
    return this.repMaxes;
  }

  public DateTime getStartedAt() {
    return this.startedAt;
  }

  public DateTime getCreatedAt() {
    return this.createdAt;
  }

  public DateTime getUpdatedAt() {
    return this.updatedAt;
  }

  /**
   * When logged out, resolves at once with a 200 response whose result is an empty JSONArray, and
   * no request is made. When logged in, adds current=true to params, creating the map when null
   * and otherwise writing into the caller's own map. It then GETs /user_plans with the given cache
   * policy; a failure rejects, and a success replaces the response result with a List of UserPlan.
   */
  public static Promise index(
      Map<String, Object> params,
      Api.HTTPCachePolicy cachePolicy) {

    final Deferred deferred = new DeferredObject();
    final Promise promise;
    if (!UserInfoCache.isLoggedIn()) {
      // Return empty response
      final Api.ApiResponse response = new Api.ApiResponse(
          200,
          new JSONArray()
      );
      response.setResult(new JSONArray());
      deferred.resolve(response);
      promise = deferred.promise();
    }
    else {
      // Implicitly apply "current" filter
      if (params == null) {
        params = new HashMap<>();
      }
      params.put("current", "true");

      final String url =
          Application.getInstance().getString(R.string.api_base_url) + "/user_plans";
      Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
        @Override
        public void onResolved(
            Throwable throwable,
            final Api.ApiResponse response) {

          if (throwable != null ){
            deferred.reject(throwable);
          } else {
            response.setResult(
                Api.jsonArrayToList(
                    (JSONArray)response.getJson(),
                    UserPlan.class
                )
            );
            deferred.resolve(response);
          }
        }
      });
      promise = deferred.promise();
    }
    return promise;
  }

  /**
   * POSTs the payload; a failure rejects, and a success sets the result to the returned plan. The
   * promise is resolved only after the refetch below settles. If a refetch fails, the promise is
   * resolved, not rejected, with the OneReject, so done callbacks receive either the Api response
   * or that OneReject.
   */
  public static Promise create(Object payload) {
    final Deferred deferred = new DeferredObject();
    final Promise promise = deferred.promise();

    final String url =
        Application.getInstance().getString(R.string.api_base_url) + "/user_plans";
    Api.getInstance().post(url, payload, new Api.ApiResolvedCallback() {
      @Override
      public void onResolved(
          Throwable throwable,
          final Api.ApiResponse response) {

        if (throwable != null){
          deferred.reject(throwable);
        } else {
          response.setResult(new UserPlan((JSONObject) response.getJson()));

          // Drop computed cache and reload immediately
          UserPlan.planWorkoutIdToUserPlanCache = null;
          UserPlan.userPlanCache = null;
          Log.i("XXX", "### drop cache: ");
          Map<String,Object> params = new HashMap<>();
          params.put(
              "user_id",
              User.currentUser().getUserId()
          );
          // p1 carries only the implicit current=true filter that cachedUserPlans also looks up;
          // p2 adds the logged-in user's id on top of it.
          Promise p1 = UserPlan.index(
              null,
              Api.HTTPCachePolicy.Ignore
          );
          Promise p2 = UserPlan.index(
              params,
              Api.HTTPCachePolicy.Ignore
          );

          // when waits on both promises: done fires only if both resolve, and fail fires on the
          // first rejection.
          DeferredManager dm = new DefaultDeferredManager();
          dm
              .when(p1, p2)
              .done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResults) {
                  deferred.resolve(response);
                }
              }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject oneReject) {
                  deferred.resolve(oneReject);
                }
              });
        }
      }
    });
    return promise;
  }

  /**
   * Same flow as create for a DELETE of one plan id. A request failure resolves the promise with
   * the Throwable instead of rejecting it, and the caches are left intact in that case.
   */
  public static Promise delete(Long userPlanId) {
    final Deferred deferred = new DeferredObject();

    final String url =
        Application.getInstance().getString(R.string.api_base_url) +
            "/user_plans/" + userPlanId;
    Api.getInstance().delete(url, new Api.ApiResolvedCallback() {
      @Override
      public void onResolved(
          Throwable throwable,
          final Api.ApiResponse response) {

        // Drop computed cache and reload immediately
        if (throwable != null){
          deferred.resolve(throwable);
        } else {
          UserPlan.planWorkoutIdToUserPlanCache = null;
          UserPlan.userPlanCache = null;
          Log.i("XXX", "### drop cache: ");
          Map<String,Object> params = new HashMap<>();
          params.put(
              "user_id",
              User.currentUser().getUserId()
          );
          Promise p1 = UserPlan.index(
              null,
              Api.HTTPCachePolicy.Ignore
          );
          Promise p2 = UserPlan.index(
              params,
              Api.HTTPCachePolicy.Ignore
          );

          DeferredManager dm = new DefaultDeferredManager();
          dm
              .when(p1, p2)
              .done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResults) {
                  deferred.resolve(response);
                }
              }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject oneReject) {
                  deferred.resolve(oneReject);
                }
              });
        }
      }
    });
    return deferred.promise();
  }

  /**
   * Returns the memoized list when set, and that is the shared cache itself. Otherwise it reads
   * the disk cache entry stored under "GET:" plus the current-plans URL. A miss returns a fresh
   * empty list without memoizing it, so the next call looks again; a hit builds and stores the
   * list.
   */
  public static List<UserPlan> cachedUserPlans() {
    List<UserPlan> list;
    if (UserPlan.userPlanCache != null) {
      list = UserPlan.userPlanCache;
    }
    else {
      // Implicitly apply "current" filter
      Map params = new HashMap<>();
      params.put("current", "true");

      String url;
      url =
        Application.getInstance().getString(R.string.api_base_url) +
        "/user_plans?" + QueryString.createQueryString(params);
      JSONArray items = (JSONArray) UrlDiskCache.getInstance().getJson("GET:" + url);
      if (items == null) {
        list = new ArrayList<>();
      }
      else {
        Log.i("XXX", "### rebuild cache: " + items.size());
        UserPlan.userPlanCache = Api.jsonArrayToList(items, UserPlan.class);
        list = UserPlan.userPlanCache;
      }
    }
    return list;
  }

  /**
   * A map hit returns at once. On a miss, collects the workout plan ids of the cached user plans
   * (plans with ids 3 and 5 give with_ids "3,5"), reads the disk-cached workout plan index for
   * them, and walks each plan's workouts, recording every workout id it sees. Returns as soon as
   * the requested id is found, so later workouts stay unmapped until another miss. Returns null
   * when no cached plan contains the id, and that miss is not remembered.
   */
  public static UserPlan userPlanForPlanWorkoutId(Long planWorkoutId) {
    if (UserPlan.planWorkoutIdToUserPlanCache == null) {
      UserPlan.planWorkoutIdToUserPlanCache = new HashMap<>();
    }

    UserPlan userPlan = UserPlan.planWorkoutIdToUserPlanCache.get(planWorkoutId);
    if (userPlan == null) {
      List<UserPlan> userPlans = UserPlan.cachedUserPlans();

      Collection<Long> ids = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
        @Override
        public Long apply(UserPlan value) {
          return value.getWorkoutPlanId();
        }
      });

      Map<String,Object> params = new HashMap<>();
      params.put("with_ids", Joiner.on(",").join(ids));

      Map<Long, JSONObject> workoutPlans = new HashMap<Long, JSONObject>();
      JSONArray items = UrlDiskCache.getInstance().getArray(
          RequestHelper.WORKOUT_PLAN_INDEX, "", params
      );
      if (items != null) {
        for (int i = 0; i < items.size(); i++) {
          JSONObject item = items.getJSONObject(i);
          workoutPlans.put(item.getLong("id"), item);
        }
      }

      for (UserPlan tempUserPlan : userPlans) {
        JSONObject workoutPlan = workoutPlans.get(tempUserPlan.getWorkoutPlanId());
        // A user plan whose workout plan is not in the disk cache is skipped without error.
        if (workoutPlan != null) {
          JSONArray workouts = workoutPlan.getJSONArray("workouts");
          for (int i = 0; i < workouts.size(); i++) {
            JSONObject workout = workouts.getJSONObject(i);
            UserPlan.planWorkoutIdToUserPlanCache.put(workout.getLong("id"), tempUserPlan);
            if (workout.getLong("id").equals(planWorkoutId)) {
              userPlan = tempUserPlan;
              return userPlan;
            }
          }
        }
      }
    }
    return userPlan;
  }

  /**
   * Clears both memo caches so the next lookups rebuild them from the disk cache; the disk cache
   * itself is left unchanged.
   */
  public static void resetCaches() {
    UserPlan.planWorkoutIdToUserPlanCache = null;
    UserPlan.userPlanCache = null;
  }
}
