/*
 * Turns one workout JSON object from the API into a model, along with its nested blocks and gym,
 * and wraps the workouts endpoints in static calls that return promises. index and show only fetch
 * and parse. create and update send their change and take the id from the reply. They then run
 * show with all_fields set and the Ignore cache policy, and hand that full JSON to
 * addWorkoutToHistory, which rewrites the local database copy on a background thread. Each call
 * resolves with the Api.ApiResponse, which carries the parsed model or list. Summary helpers add
 * up sets, reps and exercise ids across blocks and format them with the workout date.
 */
package com.jallafen.android.common.models;

import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

/**
 * Workout record built from one API JSON object, with static calls to the workouts endpoints. Keys
 * that are absent or null keep the defaults set first in the constructor: zero for ids, totals and
 * the body weight, empty strings, false flags and the epoch instant for dates. gym alone stays null.
 */
public class UserWorkout implements Serializable {
    private static final String TAG = "UserWorkout";

    /* Class members */
    protected Long userWorkoutId;
    protected Long userId;
    protected Long workoutPlanId;
    protected Long planWorkoutId;
    protected Long totalTime;
    protected Long totalWeight;
    protected Long totalDistance;
    protected Long totalCalories;
    protected Long totalPoints;
    protected Long rankTime;
    protected Long rankWeight;
    protected Long rankDistance;
    protected Long rankCalories;
    protected Long rankPoints;
    protected Long gymId;
    protected Long mood;
    protected Long bodyWeight;
    protected String name;
    protected String notes;
    protected ArrayList<Long> buddys;
    protected ArrayList<UserWorkoutBlock> blocks;
    protected Boolean prCalories;
    protected Boolean prTime;
    protected Boolean prWeight;
    protected Boolean prDistance;
    protected Boolean prPoints;
    protected Boolean isFavorite;
    protected Boolean hasSpecialBlocks;
    protected DateTime workoutDate;
    protected DateTime createdAt;
    protected DateTime updatedAt;
    protected Gym gym;

    /**
     * Mood labels keyed 0 to 4, filled for each instance in the constructor; moodName looks mood
     * up here, so any value outside those keys yields null.
     */
    protected Map<Long,String> moods;

    /* Constructors */

    public UserWorkout(JSONObject dict) {

        userWorkoutId = 0L;
        userId = 0L;
        workoutPlanId = 0L;
        planWorkoutId = 0L;
        totalTime = 0L;
        totalWeight = 0L;
        totalDistance = 0L;
        totalCalories = 0L;
        totalPoints = 0L;
        rankTime = 0L;
        rankWeight = 0L;
        rankDistance = 0L;
        rankCalories = 0L;
        rankPoints = 0L;
        gymId = 0L;
        // Starts at -1 rather than 0 because 0 is a real mood key ("Really Bad"), so a workout
        // with no mood key gets null from moodName instead of that label.
        mood = -1L;
        bodyWeight = 0L;

        name = "";
        notes = "";

        buddys = new ArrayList<Long>();
        blocks = new ArrayList<UserWorkoutBlock>();

        prCalories = false;
        prTime = false;
        prWeight = false;
        prDistance = false;
        prPoints = false;

        isFavorite = false;
        hasSpecialBlocks = false;

        workoutDate = new DateTime(0);
        createdAt = new DateTime(0);
        updatedAt = new DateTime(0);

        moods = new HashMap<Long,String>();
        moods.put(0L, "Really Bad");
        moods.put(1L, "Poor");
        moods.put(2L, "Average");
        moods.put(3L, "Pretty Great");
        moods.put(4L, "Absolutely Awesome");

        // fastjson's getLong returns null when the key is absent or null, so each guard keeps the
        // default set above instead of storing null.
        if (dict.getLong("id") != null) {
            userWorkoutId = dict.getLong("id");
        }
        if (dict.getLong("user_id") != null) {
            userId = dict.getLong("user_id");
        }
        if (dict.getLong("workout_plan_id") != null) {
            workoutPlanId = dict.getLong("workout_plan_id");
        }
        if (dict.getLong("plan_workout_id") != null) {
            planWorkoutId = dict.getLong("plan_workout_id");
        }
        if (dict.getLong("total_workout_time") != null) {
            totalTime = dict.getLong("total_workout_time");
        }
        if (dict.getLong("total_weight") != null) {
            totalWeight = dict.getLong("total_weight");
        }
        if (dict.getLong("total_distance") != null) {
            totalDistance = dict.getLong("total_distance");
        }
        if (dict.getLong("total_calories") != null) {
            totalCalories = dict.getLong("total_calories");
        }
        if (dict.getLong("total_points") != null) {
            totalPoints = dict.getLong("total_points");
        }
        if (dict.getLong("rank_time") != null) {
            rankTime = dict.getLong("rank_time");
        }
        if (dict.getLong("rank_weight") != null) {
            rankWeight = dict.getLong("rank_weight");
        }
        if (dict.getLong("rank_distance") != null) {
            rankDistance = dict.getLong("rank_distance");
        }
        if (dict.getLong("rank_calories") != null) {
            rankCalories = dict.getLong("rank_calories");
        }
        if (dict.getLong("rank_points") != null) {
            rankPoints = dict.getLong("rank_points");
        }
        if (dict.getLong("gym_id") != null) {
            gymId = dict.getLong("gym_id");
        }
        if (dict.getLong("mood") != null) {
            mood = dict.getLong("mood");
        }
        if (dict.getLong("body_weight") != null) {
            bodyWeight = dict.getLong("body_weight");
        }
        if (dict.getString("name") != null) {
            name = dict.getString("name");
        }
        if (dict.getString("notes") != null) {
            notes = dict.getString("notes");
        }
        // Only Long and Integer elements are kept, so strings, decimals and nulls in the array are
        // skipped. Each kept value is converted through its decimal text, so an Integer 7 becomes
        // Long 7.
        if (dict.getJSONArray("buddys") != null) {
            JSONArray jsonArray = dict.getJSONArray("buddys");
            for (int i = 0; i < jsonArray.size(); i++) {
                Object obj = jsonArray.get(i);
                if (obj instanceof Long || obj instanceof Integer) {
                    Long l = Long.valueOf(obj + "");
                    buddys.add(l);
                }
            }
        }
        if (dict.getBoolean("pr_calories") != null) {
            prCalories = dict.getBoolean("pr_calories");
        }
        if (dict.getBoolean("pr_time") != null) {
            prTime = dict.getBoolean("pr_time");
        }
        if (dict.getBoolean("pr_weight") != null) {
            prWeight = dict.getBoolean("pr_weight");
        }
        if (dict.getBoolean("pr_distance") != null) {
            prDistance = dict.getBoolean("pr_distance");
        }
        if (dict.getBoolean("pr_points") != null) {
            prPoints = dict.getBoolean("pr_points");
        }
        if (dict.getBoolean("favorite") != null) {
            isFavorite = dict.getBoolean("favorite");
        }
        // Blocks are parsed and stored in array order. hasSpecialBlocks turns true at the first
        // block with a non-empty type or a non-empty summary (a name, or positive rounds or time),
        // and the guard stops it from being recomputed, so later blocks can't reset it to false.
        if (dict.get("blocks") != null) {
            JSONArray jsonArray = dict.getJSONArray("blocks");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                UserWorkoutBlock userWorkoutBlock = new UserWorkoutBlock(obj);
                blocks.add(userWorkoutBlock);
                if (!hasSpecialBlocks) {
                    hasSpecialBlocks = userWorkoutBlock.getBlockType().length() > 0 ||
                            userWorkoutBlock.blockSummary().length() > 0;
                }
            }
        }
        // The API sends dates as seconds since the epoch, and multiplying by 1000 gives the
        // milliseconds DateTime expects, e.g. 1500 becomes 1500000 ms.
        if (dict.getLong("workout_date") != null) {
            Long date = dict.getLong("workout_date");
            if (date != null) {
                workoutDate = new DateTime(date * 1000);
            }
        }
        if (dict.getLong("created_at") != null) {
            Long date = dict.getLong("created_at");
            if (date != null) {
                createdAt = new DateTime(date * 1000);
            }
        }
        if (dict.getLong("updated_at") != null) {
            Long date = dict.getLong("updated_at");
            if (date != null) {
                updatedAt = new DateTime(date * 1000);
            }
        }
        // gym depends only on the nested object, not on gym_id, so getGym can return null even
        // when gymId holds a nonzero id.
        if (dict.getJSONObject("gym") != null) {
            gym = new Gym(dict.getJSONObject("gym"));
        }
    }

    /* Class members methods */
    public Long getUserWorkoutId() {return userWorkoutId;}
    public Long getUserId() {return userId;}
    public Long getWorkoutPlanId() {return workoutPlanId;}
    public Long getPlanWorkoutId() {return planWorkoutId;}
    public Long getGymId() {return gymId;}
    public void setGymId(Long value) {gymId = value;}
    public Long getMood() {return mood;}
    public void setMood(Long value) {mood = value;}
    public Long getBodyWeight() {return bodyWeight;}
    public void setBodyWeight(Long value) {bodyWeight = value;}
    public Long getTotalTime() {return totalTime;}
    public Long getTotalWeight() {return totalWeight;}
    public Long getTotalDistance() {return totalDistance;}
    public Long getTotalCalories() {return totalCalories;}
    public Long getTotalPoints() {return totalPoints;}

    public String getName() {return name;}
    public String getNotes() {return notes;}
    public void setNotes(String value) {notes = value;}

    /**
     * Returns the internal list itself, so a caller that adds or removes ids changes this workout.
     */
    public ArrayList<Long> getBuddys() {return buddys;}
    /**
     * Keeps the caller's list by reference in place of the one built from JSON.
     */
    public void setBuddys(ArrayList<Long> value) {buddys = value;}

    public ArrayList<UserWorkoutBlock> getBlocks() {return blocks;}
    public Gym getGym() {return gym;}

    public Boolean getFavorite() {return isFavorite;}
    public Boolean getHasSpecialBlocks() {return hasSpecialBlocks;}
    public DateTime getWorkoutDate() {return workoutDate;}
    public DateTime getCreatedAt() {return createdAt;}
    public DateTime getUpdatedAt() {return updatedAt;}

    /**
     * Joins the web_base_url string resource, "/workouts/" and the id; a workout parsed without an
     * id gives a link ending in /workouts/0.
     */
    public String getLink() {
        Application app = (Application) Application.getInstance();
        String linkName = app.getString(R.string.web_base_url) + "/workouts/" + userWorkoutId;
        return linkName;
    }

    /**
     * Fetches the workout list with GET on api_base_url plus /workouts, passing params and
     * cachePolicy straight to Api; unlike show, a null params map is not replaced. On success the
     * JSON array is mapped element by element into UserWorkout objects. On error the promise
     * rejects with the Throwable from Api.
     */
    public static Promise index(Map<String, Object> params,
                                Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        Application app = (Application) Application.getInstance();
        String url = app.getString(R.string.api_base_url) + "/workouts";

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    JSONArray jsonArray = (JSONArray) response.getJson();
                    List<UserWorkout> userWorkouts = Api.jsonArrayToList(jsonArray, UserWorkout.class);
                    // The list travels inside the response and the promise resolves with the
                    // response, so done callbacks must take the list from the response object
                    // rather than receive it directly.
                    response.setResult(userWorkouts);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Loads one workout with GET on /workouts/{id}. A null params map is swapped for an empty one
     * before the request. The reply object is parsed into a UserWorkout and stored as the
     * response's result, and the promise resolves with that response or rejects with the Api
     * error.
     */
    public static Promise show(Long workoutId,
                               Map<String, Object> params,
                               Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        Application app = (Application) Application.getInstance();
        String url = app.getString(R.string.api_base_url) + "/workouts/" + workoutId;

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    JSONObject jsonObject = (JSONObject) response.getJson();
                    UserWorkout userWorkout = new UserWorkout(jsonObject);
                    response.setResult(userWorkout);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Sends params with PUT to /workouts/{id}, then fetches the same workout again through show
     * before settling. The outer promise resolves with show's response, not the PUT response. It
     * rejects with the PUT error or with whatever show's promise rejects with.
     */
    public static Promise update(Long workoutId, Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        Application app = (Application) Application.getInstance();
        String url = app.getString(R.string.api_base_url) + "/workouts/" + workoutId;

        Api.getInstance().put(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    JSONObject jsonObject = (JSONObject) response.getJson();
                    // The PUT reply is parsed only to read its id for the follow-up request.
                    final UserWorkout userWorkout = new UserWorkout(jsonObject);
                    Map<String, Object> params = new HashMap<String, Object>();
                    // all_fields is set and the Ignore cache policy is passed for this read, and
                    // the JSON it returns is what addWorkoutToHistory stores locally.
                    params.put("all_fields", true);

                    UserWorkout.show(userWorkout.getUserWorkoutId(), params, Api.HTTPCachePolicy.Ignore)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object arg) {
                                    Api.ApiResponse allFieldsresponse = (Api.ApiResponse) arg;
                                    JSONObject allFieldsObject = (JSONObject) allFieldsresponse.getJson();
                                    // The local write only starts here on a background task, and
                                    // the promise resolves right away, so callers can see it
                                    // settle before the database rows exist.
                                    UserWorkout.addWorkoutToHistory(allFieldsObject.getLong("id"), allFieldsObject);
                                    deferred.resolve(arg);
                                }
                            })
                            .fail(new FailCallback() {
                                @Override
                                public void onFail(Object arg) {
                                    deferred.reject(arg);
                                }
                            });
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Posts params to /workouts to make a new workout, then takes the same steps as update: parse
     * the reply for the new id, reload it through show with all_fields, queue the local copy, and
     * resolve with show's response.
     */
    public static Promise create(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        Application app = (Application) Application.getInstance();
        String url = app.getString(R.string.api_base_url) + "/workouts";

        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                }
                else {
                    JSONObject jsonObject = (JSONObject) response.getJson();
                    final UserWorkout userWorkout = new UserWorkout(jsonObject);
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("all_fields", true);

                    UserWorkout.show(userWorkout.getUserWorkoutId(), params, Api.HTTPCachePolicy.Ignore)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object arg) {
                                    Api.ApiResponse allFieldsresponse = (Api.ApiResponse) arg;
                                    JSONObject allFieldsObject = (JSONObject) allFieldsresponse.getJson();
                                    UserWorkout.addWorkoutToHistory(allFieldsObject.getLong("id"), allFieldsObject);
                                    deferred.resolve(arg);
                                }
                            })
                            .fail(new FailCallback() {
                                @Override
                                public void onFail(Object arg) {
                                    deferred.reject(arg);
                                }
                            });
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Example: mood 3 returns "Pretty Great", while the default -1, or 7, returns null.
     */
    public String moodName() {
        return moods.get(mood);
    }

    /**
     * Gathers every block's exercise ids into one set, so an exercise used in several blocks
     * appears once. The list order follows HashSet iteration, not workout order, and the list is
     * empty for a workout without blocks.
     */
    public List<Long> allExerciseIds() {
        HashSet hash = new HashSet<Long>();
        for (UserWorkoutBlock block : blocks) {
            hash.addAll(block.allExerciseIds());
        }
        return new ArrayList<Long>(hash);
    }

    /**
     * Sums each block's set count, giving zero when there are no blocks.
     */
    public Integer totalNumberOfSets() {
        Integer sets = 0;
        for (UserWorkoutBlock block : blocks) {
            sets += block.totalNumberOfSets();
        }
        return sets;
    }

    /**
     * Same summing as totalNumberOfSets, over each block's rep count.
     */
    public Integer totalNumberOfReps() {
        Integer reps = 0;
        for (UserWorkoutBlock block : blocks) {
            reps += block.totalNumberOfReps();
        }
        return reps;
    }

    /**
     * Begins with the workout date as weekday, month name, day and year, using the device's
     * default locale and time zone, and appends only the counts that are positive. Example: 3 sets
     * and 1 rep append " - 3 sets, 1 rep", and 0 sets with 10 reps append " - 10 reps". With no
     * sets or reps the date stands alone, and a workout without workout_date shows the epoch day.
     */
    public String workoutSummary() {
        Integer totalSets = totalNumberOfSets();
        Integer totalReps = totalNumberOfReps();

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy");
        String date = dateFormat.format(new Date(workoutDate.getMillis()));

        String summary = date;

        if (totalSets > 0 || totalReps > 0) {
            summary += " - ";

            if (totalSets > 0) {
                summary += totalSets + " " + (totalSets == 1 ? "set" : "sets");
            }
            if (totalSets > 0 && totalReps > 0) {
                summary += ", ";
            }
            if (totalReps > 0) {
                summary += totalReps + " " + (totalReps == 1 ? "rep" : "reps");
            }
        }
        return summary;
    }

    /**
     * Rewrites the local database copy of one workout on an AsyncTask. Rows for this id are first
     * deleted from both tables, so saving the same workout again doesn't leave duplicates. Then
     * one UserWorkoutObject is saved, plus one UserWorkoutExerciseObject for each exercise in
     * every block. Any exception is logged and makes the result false, which goes to an empty
     * onPostExecute.
     */
    private static void addWorkoutToHistory(final Long workoutId, final JSONObject dict) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success = true;

                try {
                    // Delete existing local static history object if found
                    new Delete().from(UserWorkoutObject.class)
                            .where("uid = " + String.valueOf(workoutId))
                            .execute();
                    new Delete().from(UserWorkoutExerciseObject.class)
                            .where("workout_id = " + String.valueOf(workoutId))
                            .execute();

                    // Create a new local static copy of this history object
                    UserWorkoutObject userWorkoutObject = new UserWorkoutObject(dict);
                    userWorkoutObject.save();

                    // Populate exercise info
                    JSONArray jsonBlocksArray = dict.getJSONArray("blocks");
                    // A reply without a blocks array keeps the workout row saved above and returns
                    // true.
                    if (jsonBlocksArray == null) {
                        return success;
                    }
                    for (int i = 0; i < jsonBlocksArray.size(); i++) {
                        JSONArray jsonExercisesArray = jsonBlocksArray.getJSONObject(i).getJSONArray("exercises");
                        // A block without an exercises array is skipped, and the remaining blocks
                        // are still saved.
                        if (jsonExercisesArray == null) {
                            continue;
                        }
                        for (int j = 0; j < jsonExercisesArray.size(); j++) {
                            JSONObject jsonUserWorkoutExercise = jsonExercisesArray.getJSONObject(j);
                            UserWorkoutExerciseObject userWorkoutExerciseObject = new UserWorkoutExerciseObject(jsonUserWorkoutExercise);
                            userWorkoutExerciseObject.save();
                        }
                    }
                }
                catch (Exception ex) {
                    // Concatenating an empty string turns a null exception message into the text
                    // "null" before it is logged.
                    Log.e(TAG, ex.getMessage() + "");
                    Log.e(TAG, Log.getStackTraceString(ex));
                    success = false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
            }
        }.execute();
    }
}
