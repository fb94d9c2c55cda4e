/*
 * Holds one exercise record parsed from a JSON object, and fetches exercises from the API. The
 * constructor copies each known key into a field that starts at a non-null default, so a missing
 * or null key leaves 0, an empty string, an empty list or false. The static index and show methods
 * request from the API base URL and settle a jdeferred promise with the Api.ApiResponse. Before
 * resolving, they set that response's result to a list of Exercise or to a single Exercise. show
 * also writes the raw JSON into UrlDiskCache under an id key and a slug key, and getCachedExercise
 * reads the id key back without any network call.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Exercise implements Serializable {

    /**
     * Ids stay 0 when the JSON lacks the key or holds null for it.
     */
    protected Long exerciseId           = 0L;
    protected Long primaryMuscleGroupId = 0L;
    protected Long difficultyLevelId    = 0L;
    protected Long trainerId            = 0L;

    /**
     * Counters and codes are read with getInteger, and each stays 0 when its key is absent or
     * null.
     */
    protected Integer rank              = 0;
    protected Integer ratingsCount      = 0;
    protected Integer averageRepTime    = 0;
    protected Integer scoringDifficulty = 0;
    protected Integer mechanicsTypeId   = 0;
    protected Integer rating            = 0;

    /**
     * Text fields start empty, and the constructor only overwrites them with non-null values, so
     * it never leaves one of them null.
     */
    protected String name                    = "";
    protected String difficultyLevel         = "";
    protected String pace                    = "";
    protected String met                     = "";
    protected String otherNames              = "";
    protected String thumbnail               = "";
    protected String cardioDistanceMetric    = "";
    protected String videoEmbedUrl           = "";
    protected String metricType              = "";
    protected String slug                    = "";
    protected String defaultNotes            = "";

    /**
     * Each list starts empty and is replaced by a fresh list in the constructor only when the
     * matching JSON key is present.
     */
    protected List<String> muscleGroups  = new ArrayList<>();
    protected List<String> types         = new ArrayList<>();
    protected List<String> tips          = new ArrayList<>();
    protected List<String> steps         = new ArrayList<>();
    protected List<String> variations    = new ArrayList<>();

    /**
     * Flags default to false and are overwritten only by a non-null JSON boolean.
     */
    protected Boolean reps     = false;
    protected Boolean weight   = false;
    protected Boolean time     = false;
    protected Boolean distance = false;
    protected Boolean isPublic = false;

    /*
     * Constructors
     */

    public Exercise(JSONObject jsonData) {
        // Every scalar key follows the same pattern: it is read once to test for null and read
        // again to assign, so an absent or JSON-null key keeps the field default.
        if(jsonData.getLong("id") != null)
            this.exerciseId = jsonData.getLong("id");

        if(jsonData.getLong("primary_muscle_group_id") != null)
            this.primaryMuscleGroupId = jsonData.getLong("primary_muscle_group_id");

        if(jsonData.getLong("difficulty_level_id") != null)
            this.difficultyLevelId = jsonData.getLong("difficulty_level_id");

        if(jsonData.getLong("trainer_id") != null)
            this.trainerId = jsonData.getLong("trainer_id");

        if(jsonData.getInteger("rank") != null)
            this.rank = jsonData.getInteger("rank");

        if(jsonData.getInteger("ratings_count") != null)
            this.ratingsCount = jsonData.getInteger("ratings_count");

        if(jsonData.getInteger("average_rep_time") != null)
            this.averageRepTime = jsonData.getInteger("average_rep_time");

        if(jsonData.getInteger("scoring_difficulty") != null)
            this.scoringDifficulty = jsonData.getInteger("scoring_difficulty");

        if(jsonData.getInteger("mechanics_type_id") != null)
            this.mechanicsTypeId = jsonData.getInteger("mechanics_type_id");

        if(jsonData.getInteger("rating") != null)
            this.rating = jsonData.getInteger("rating");

        if(jsonData.getString("name") != null)
            this.name = jsonData.getString("name");

        if(jsonData.getString("difficulty_level") != null)
            this.difficultyLevel = jsonData.getString("difficulty_level");

        if(jsonData.getString("pace") != null)
            this.pace = jsonData.getString("pace");

        if(jsonData.getString("met") != null)
            this.met = jsonData.getString("met");

        if(jsonData.getString("other_names") != null)
            this.otherNames = jsonData.getString("other_names");

        if(jsonData.getString("thumbnail") != null)
            this.thumbnail = jsonData.getString("thumbnail");

        if(jsonData.getString("cardio_distance_metric") != null)
            this.cardioDistanceMetric = jsonData.getString("cardio_distance_metric");

        if(jsonData.getString("video_embed_url") != null)
            this.videoEmbedUrl = jsonData.getString("video_embed_url");

        if(jsonData.getString("metric_type") != null)
            this.metricType = jsonData.getString("metric_type");

        // The slug comes from the cached_slug key, not from a key named slug.
        if(jsonData.getString("cached_slug") != null)
            this.slug = jsonData.getString("cached_slug");

        if(jsonData.getString("default_notes") != null)
            this.defaultNotes = jsonData.getString("default_notes");

        // Lists are detected with getString on the key and then read as a JSONArray. Each element
        // is converted with getString(i) and appended in array order, replacing the default empty
        // list.
        if(jsonData.getString("muscle_groups") != null) {
            this.muscleGroups = new ArrayList<>();
            JSONArray muscleGroupsJSON = jsonData.getJSONArray("muscle_groups");
            for(int i = 0; i < muscleGroupsJSON.size(); i++) {
                String mgString = muscleGroupsJSON.getString(i);
                this.muscleGroups.add(mgString);
            }
        }

        if(jsonData.getString("types") != null) {
            this.types = new ArrayList<>();
            JSONArray typesJSON = jsonData.getJSONArray("types");
            for(int i = 0; i < typesJSON.size(); i++) {
                String typeString = typesJSON.getString(i);
                this.types.add(typeString);
            }
        }

        if(jsonData.getString("tips") != null) {
            this.tips = new ArrayList<>();
            JSONArray tipsJSON = jsonData.getJSONArray("tips");
            for(int i = 0; i < tipsJSON.size(); i++) {
                String tipsString = tipsJSON.getString(i);
                this.tips.add(tipsString);
            }
        }

        if(jsonData.getString("steps") != null) {
            this.steps = new ArrayList<>();
            JSONArray stepsJSON = jsonData.getJSONArray("steps");
            for(int i = 0; i < stepsJSON.size(); i++) {
                String stepsString = stepsJSON.getString(i);
                this.steps.add(stepsString);
            }
        }

        if(jsonData.getString("variations") != null) {
            this.variations = new ArrayList<>();
            JSONArray variationsJSON = jsonData.getJSONArray("variations");
            for(int i = 0; i < variationsJSON.size(); i++) {
                String variationsString = variationsJSON.getString(i);
                this.variations.add(variationsString);
            }
        }

        if(jsonData.getBoolean("reps") != null)
            this.reps = jsonData.getBoolean("reps");

        if(jsonData.getBoolean("weight") != null)
            this.weight = jsonData.getBoolean("weight");

        if(jsonData.getBoolean("time") != null)
            this.time = jsonData.getBoolean("time");

        if(jsonData.getBoolean("distance") != null)
            this.distance = jsonData.getBoolean("distance");

        // The presence test goes through getString, while the value is read through getBoolean.
        if(jsonData.getString("public") != null)
            this.isPublic = jsonData.getBoolean("public");
    }

    /*
     * Getters
     */

    public Long getExerciseId() { return exerciseId; }
    public Long getPrimaryMuscleGroupId() { return primaryMuscleGroupId; }
    public Long getDifficultyLevelId() { return difficultyLevelId; }
    public Long getTrainerId() { return trainerId; }

    public Integer getRank() { return rank; }
    public Integer getRatingsCount() { return ratingsCount; }
    public Integer getAverageRepTime() { return averageRepTime; }
    public Integer getScoringDifficulty() { return scoringDifficulty; }
    public Integer getMechanicsTypeId() { return mechanicsTypeId; }
    public Integer getRating() { return rating; }

    public String getName() { return name; }
    public String getDifficultyLevel() { return difficultyLevel; }
    public String getPace() { return pace; }
    public String getMet() { return met; }
    public String getOtherNames() { return otherNames; }
    public String getThumbnail() { return thumbnail; }
    public String getCardioDistanceMetric() { return cardioDistanceMetric; }
    public String getVideoEmbedUrl() { return videoEmbedUrl; }
    public String getMetricType() { return metricType; }
    public String getSlug() { return slug; }
    public String getDefaultNotes() { return defaultNotes; }

    public List<String> getMuscleGroups() { return muscleGroups; }
    public List<String> getTypes() { return types; }
    public List<String> getTips() { return tips; }
    public List<String> getSteps() { return steps; }
    public List<String> getVariations() { return variations; }

    /**
     * Returns a primitive by unboxing isPublic.
     */
    public boolean getIsPublic() { return isPublic; }

    public Boolean getReps() { return reps; }
    public Boolean getWeight() { return weight; }
    public Boolean getTime() { return time; }
    public Boolean getDistance() { return distance; }

    /**
     * Appends every type followed by " / ", so the separator also trails the last entry. Types
     * Strength and Cardio give "Strength / Cardio / ", and an empty list gives an empty string.
     */
    public String getTypeString() {
        List<String> types = this.getTypes();
        String typeString = "";
        if (types != null) {
            for (String type : types) {
                typeString += type + " / ";
            }
        }
        return typeString;
    }

    /**
     * Builds a web address from the web_base_url string resource, then /exercises/, then the
     * numeric id. An exercise parsed without an id yields a path ending in /exercises/0.
     */
    public String getLink() {
        return Application.getInstance().getString(R.string.web_base_url) +
                "/exercises/" + exerciseId;
    }

    /*
     * Static
     */

    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        // The promise is returned at once. The Api callback settles it later, rejecting with the
        // throwable or resolving with the response.
        final Deferred deferred = new DeferredObject();
        // The list endpoint is the API base URL plus /exercises, and params and cachePolicy pass
        // straight to Api.get.
        String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises";

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse apiResponse) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    // The body is expected to be a JSON array. Api.jsonArrayToList turns its
                    // elements into Exercise objects, and that list becomes the response result
                    // before resolving.
                    JSONArray jsonArr = (JSONArray) apiResponse.getJson();
                    apiResponse.setResult(Api.jsonArrayToList(jsonArr, Exercise.class));
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * exerciseIdOrSlug is appended by string concatenation, so either a number such as 42 or a
     * slug string forms the last path segment.
     */
    public static Promise show(Object exerciseIdOrSlug, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // A null params map is replaced with an empty HashMap before the request.
        Map<String, Object> queryParams = (params == null) ? new HashMap<String, Object>() : params;
        String url = Application.getInstance().getString(R.string.api_base_url)
                + "/exercises/" + exerciseIdOrSlug;

        Api.getInstance().get(url, queryParams, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse apiResponse) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    JSONObject jsonObj = (JSONObject) apiResponse.getJson();
                    Exercise exercise = new Exercise(jsonObj);

                    String apiUrl = Application.getInstance().getString(R.string.api_base_url);
                    // Both keys use the id and slug parsed from the response, not the argument
                    // passed in. Id 42 with slug s stores the same JSON under "GET:" + base +
                    // "/exercises/42" and "GET:" + base + "/exercises/s". getCachedExercise builds
                    // the id form of this key.
                    String localCacheKey = "GET:" + apiUrl + "/exercises/" + exercise.getExerciseId();
                    String localCacheKeySlug = "GET:" + apiUrl + "/exercises/" + exercise.getSlug();
                    UrlDiskCache.getInstance().putJson(localCacheKey, jsonObj);
                    UrlDiskCache.getInstance().putJson(localCacheKeySlug, jsonObj);

                    // Caching happens before resolve, so code that runs on resolution can already
                    // read the cached copy.
                    apiResponse.setResult(exercise);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Reads only the id-based key written by show. Returns null when nothing is cached for that
     * id, and never contacts the API.
     */
    public static Exercise getCachedExercise(Long id) {
        Exercise exercise = null;

        String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises/" + id;
        JSONObject jsonData = (JSONObject) UrlDiskCache.getInstance().getJson("GET:" + url);

        if (jsonData != null) {
            exercise = new Exercise(jsonData);
        }

        return exercise;
    }

    /**
     * Puts all types first and the difficulty level last, then joins them with StringUtils.join
     * and " / ". Types Strength and Cardio with level Beginner give the tokens Strength, Cardio,
     * Beginner in that order.
     */
    public String exerciseSummary() {
        List<String> tokens = new ArrayList<>();
        tokens.addAll(types);
        tokens.add(difficultyLevel);
        String joined = StringUtils.join(tokens, " / ");
        return joined;
    }
}
