/*
 * Builds a user model from a server JSON object by giving every field a zero, empty or epoch
 * default and then overwriting it with each key that is present. It also offers static loaders
 * that read users from a disk cache keyed by request type and ids. getUser and getUsers report a
 * cached copy through onCached and stop there unless refreshCache is set; otherwise they call
 * onBegan, run the request, store a successful reply under the same cache key and finish with
 * onResolved. currentUser only reads that cache for the logged-in id and never makes a request.
 * The constructor never leaves the trainer list empty, and hasAssignedTrainer relies on that.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Represents a User.
 */
public class User implements Serializable {

  protected Long userId;
  protected Long lastBadgeId;
  protected Long privacyLevel;
  protected Long rank;
  protected Long points;
  protected Long numWorkouts;
  protected Long totalWeight;
  protected Long totalCardio;
  protected Long totalCalories;
  protected Long weight;
  protected Long height;
  protected Long followerCount;
  protected Long followingCount;
  protected String firstName;
  protected String lastName;
  protected String nickname;
  protected String gender;
  protected String aboutMe;
  protected String imageUrl;
  /**
   * Never empty after construction: when the JSON gives no trainer ids, the constructor adds the
   * default trainer id from resources.
   */
  protected List<Long> trainerIds;
  protected List<Long> badges;
  protected Boolean isTrainer;
  protected Boolean isPremium;
  /**
   * Time fields stay at the epoch (0 ms) when the JSON lacks the key; values in the JSON are
   * seconds, not milliseconds.
   */
  protected DateTime birthdate;
  protected DateTime createdAt;
  protected DateTime updatedAt;

  /**
   * Each field gets a default first, so no getter returns null for a missing key. A present key
   * replaces the default, and a key explicitly set to JSON null fails the null check and keeps the
   * default as well.
   */
  public User(JSONObject json) {
    this.userId = 0l;
    this.lastBadgeId = 0l;
    this.privacyLevel = 0l;
    this.rank = 0l;
    this.points = 0l;
    this.numWorkouts = 0l;
    this.totalWeight = 0l;
    this.totalCardio = 0l;
    this.totalCalories = 0l;
    this.weight = 0l;
    this.height = 0l;
    this.followerCount = 0l;
    this.followingCount = 0l;
    this.firstName = "";
    this.lastName = "";
    this.nickname = "";
    this.gender = "";
    this.aboutMe = "";
    this.imageUrl = "";
    this.trainerIds = new ArrayList<>();
    this.badges = new ArrayList<>();
    this.isTrainer = false;
    this.isPremium = false;
    this.birthdate = new DateTime(0l);
    this.createdAt = new DateTime(0l);
    this.updatedAt = new DateTime(0l);

    if (json.getLong("id") != null) {
      this.userId = json.getLong("id");
    }
    if (json.getLong("last_badge_id") != null) {
      this.lastBadgeId = json.getLong("last_badge_id");
    }
    if (json.getLong("privacy_level") != null) {
      this.privacyLevel = json.getLong("privacy_level");
    }
    if (json.getLong("rank") != null) {
      this.rank = json.getLong("rank");
    }
    if (json.getLong("points") != null) {
      this.points = json.getLong("points");
    }
    if (json.getLong("num_workouts") != null) {
      this.numWorkouts = json.getLong("num_workouts");
    }
    if (json.getLong("total_weight") != null) {
      this.totalWeight = json.getLong("total_weight");
    }
    if (json.getLong("total_cardio") != null) {
      this.totalCardio = json.getLong("total_cardio");
    }
    if (json.getLong("total_calories") != null) {
      this.totalCalories = json.getLong("total_calories");
    }
    if (json.getLong("weight") != null) {
      this.weight = json.getLong("weight");
    }
    if (json.getLong("height") != null) {
      this.height = json.getLong("height");
    }
    if (json.getLong("follower_count") != null) {
      this.followerCount = json.getLong("follower_count");
    }
    if (json.getLong("following_count") != null) {
      this.followingCount = json.getLong("following_count");
    }
    if (json.getString("first_name") != null) {
      this.firstName = json.getString("first_name");
    }
    if (json.getString("last_name") != null) {
      this.lastName = json.getString("last_name");
    }
    if (json.getString("nickname") != null) {
      this.nickname = json.getString("nickname");
    }
    if (json.getString("gender") != null) {
      this.gender = json.getString("gender");
    }
    if (json.getString("about_me") != null) {
      this.aboutMe = json.getString("about_me");
    }
    if (json.getString("profile_image") != null) {
      this.imageUrl = json.getString("profile_image");
    }
    // Appends onto the empty list created above in array order, so duplicate ids in the JSON are
    // kept.
    if (json.getJSONArray("trainer_ids") != null) {
      final JSONArray items = json.getJSONArray("trainer_ids");
      for (int i = 0; i < items.size(); i++) {
        final Long item = items.getLong(i);
        this.trainerIds.add(item);
      }
    }
    if (json.getJSONArray("badges") != null) {
      final JSONArray items = json.getJSONArray("badges");
      for (int i = 0; i < items.size(); i++) {
        final Long item = items.getLong(i);
        this.badges.add(item);
      }
    }
    if (json.getBoolean("is_trainer") != null) {
      this.isTrainer = json.getBoolean("is_trainer");
    }
    if (json.getBoolean("premium") != null) {
      this.isPremium = json.getBoolean("premium");
    }
    if (json.getLong("birthdate") != null) {
      final Long timestamp = json.getLong("birthdate");
      if (timestamp != null) {
        // Server timestamps are in seconds, and multiplying by 1000 gives Joda milliseconds, so
        // 1500000000 becomes 1500000000000 ms.
        this.birthdate = new DateTime(timestamp * 1000);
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

    // Runs after parsing, so it only fires when trainer_ids was absent, null or an empty array.
    // The default id then becomes the single element, which hasAssignedTrainer treats as no real
    // assignment.
    if (this.trainerIds.size() < 1) {
      Long trainerId = defaultTrainerId();
      this.trainerIds.add(trainerId);
    }
  }

  public Long getUserId() {
    return this.userId;
  }

  public Long getLastBadgeId() {
    return this.lastBadgeId;
  }

  public Long getPrivacyLevel() {
    return this.privacyLevel;
  }

  public Long getRank() {
    return this.rank;
  }

  public Long getPoints() {
    return this.points;
  }

  public Long getNumWorkouts() {
    return this.numWorkouts;
  }

  public Long getTotalWeight() {
    return this.totalWeight;
  }

  public Long getTotalCardio() {
    return this.totalCardio;
  }

  public Long getTotalCalories() {
    return this.totalCalories;
  }

  public Long getWeight() {
    return this.weight;
  }

  public Long getHeight() {
    return this.height;
  }

  public Long getFollowerCount() {
    return this.followerCount;
  }

  public Long getFollowingCount() {
    return this.followingCount;
  }

  public String getFirstName() {
    return this.firstName;
  }

  public String getLastName() {
    return this.lastName;
  }

  public String getNickname() {
    return this.nickname;
  }

  public String getGender() {
    return this.gender;
  }

  public String getAboutMe() {
    return this.aboutMe;
  }

  public String getImageUrl() {
    return this.imageUrl;
  }

  public List<Long> getTrainerIds() {
    return this.trainerIds;
  }

  public List<Long> getBadges() {
    return this.badges;
  }

  public Boolean getIsTrainer() {
    return this.isTrainer;
  }

  public Boolean getIsPremium() {
    return this.isPremium;
  }

  public DateTime getBirthdate() {
    return this.birthdate;
  }

  public DateTime getCreatedAt() {
    return this.createdAt;
  }

  public DateTime getUpdatedAt() {
    return this.updatedAt;
  }

  /**
   * Joins first and last name with one space only when both are non-empty, and falls back to the
   * nickname only when both are empty. For example, "Ana" and "" give "Ana"; two empty names with
   * nickname "ana_k" give "ana_k"; all empty gives "".
   */
  public String getDisplayName() {
    String name = "";
    if (this.firstName.length() > 0) {
      name += this.firstName;
    }
    if (name.length() > 0 && this.lastName.length() > 0) {
      name += " ";
    }
    if (this.lastName.length() > 0) {
      name += this.lastName;
    }
    if (name.length() < 1 && this.nickname != null && this.nickname.length() > 0) {
      name = this.nickname;
    }
    return name;
  }

  /**
   * False when the list is empty or holds the default trainer id alone. Any other content,
   * including the default id next to another id, counts as assigned: if the default id were 7, [7]
   * gives false and [7, 12] gives true.
   */
  public Boolean hasAssignedTrainer() {
    Boolean b;
    if (this.trainerIds.size() < 1) {
      b = false;
    } else {
      Long trainerId = defaultTrainerId();
      if (this.trainerIds.size() == 1 && this.trainerIds.get(0).equals(trainerId)) {
        b = false;
      } else {
        b = true;
      }
    }
    return b;
  }

  /**
   * A privacy level of 0 means private. Because a missing privacy_level also leaves the field at
   * 0, users parsed without that key report as private.
   */
  public Boolean isPrivate() {
    return this.privacyLevel.longValue() == 0;
  }

  /**
   * Looks only at the disk cache entry under USER_SHOW for the logged-in id, the same key getUser
   * writes. It therefore returns null until that user has been fetched and cached once.
   */
  public static User currentUser() {
    User user = null;
    final Long userId = UserInfoCache.getSharedInstance().getData().getId();
    final JSONObject item = UrlDiskCache.getInstance().getObject(
      RequestHelper.USER_SHOW,
        "" + userId
    );
    if (item != null) {
      user = new User(item);
    }
    return user;
  }

  /**
   * Only the with_ids entry of params is used. Together with USER_INDEX and an empty path part, it
   * forms both the cache key and the request arguments, so a cached list and its refresh share one
   * key. A null callback skips every notification, but the cache is still written.
   */
  public static void getUsers(Map params, boolean refreshCache, final Api.ApiCallback<List<User>, String> callback) {
    List ids;
    if (params.get("with_ids") != null) {
      ids = (List) params.get("with_ids");
    } else {
      ids = new ArrayList<>();
    }
    final List list = ids;

    JSONArray items = UrlDiskCache.getInstance().getArray(
      RequestHelper.USER_INDEX,
      "",
      list.toArray()
    );
    // With a cached copy and refreshCache false, the method ends here without onBegan or
    // onResolved; with no cached copy, the request always runs.
    if (items != null) {
      if (callback != null) {
        final List<User> collection = Api.jsonArrayToList(
          items,
          User.class
        );
        callback.onCached(collection);
      }
      if (!refreshCache) {
        return;
      }
    }

    if (callback != null) {
      callback.onBegan();
    }

    AppRequest.execute(RequestHelper.USER_INDEX, true, new AppRequestCallback<JSONArray>() {
      @Override
      public void onResponse(JSONArray json) {
        process(null, json);
      }

      @Override
      public void onFailure(Throwable throwable, String string) {
        process(string, null);
      }

      @Override
      public void onAuthFailure(Throwable throwable, String string) {
        process(string, null);
      }

      // Success, failure and auth failure all route here, and a null array means an error. An
      // empty or null message is replaced with a generic one, so onResolved always gets either a
      // non-null error or a list.
      private void process(String errorMsg, JSONArray json) {
        if (json == null) {
          if (errorMsg == null || errorMsg.length() < 1) {
            errorMsg = "Unknown error";
          }
          if (callback != null) {
            callback.onResolved(errorMsg, null);
          }
        }
        else {
          // The fresh reply overwrites the cache before the callback runs, so a later call with
          // the same ids gets it through onCached.
          UrlDiskCache.getInstance().putArray(json, RequestHelper.USER_INDEX, "", list.toArray());
          if (callback != null) {
            final List<User> users = Api.jsonArrayToList(
              json,
              User.class
            );
            callback.onResolved(null, users);
          }
        }
      }
    }, "", list.toArray());
  }

  /**
   * Same cache-then-refresh flow as getUsers, keyed by USER_SHOW and the id as a string; that id
   * string is also the request argument.
   */
  public static void getUser(Long userId, boolean refreshCache, final Api.ApiCallback<User, String> callback) {
    JSONObject item = UrlDiskCache.getInstance().getObject(
      RequestHelper.USER_SHOW, "" + userId);
    if (item != null) {
      if (callback != null) {
        callback.onCached(new User(item));
      }
      if (!refreshCache) {
        return;
      }
    }

    if (callback != null) {
      callback.onBegan();
    }

    AppRequest.execute(
      RequestHelper.USER_SHOW,
      true,
      new AppRequestCallback<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
          process(null, json);
        }

        @Override
        public void onFailure(Throwable throwable, String string) {
          process(string, null);
        }

        @Override
        public void onAuthFailure(Throwable throwable, String string) {
          process(string, null);
        }

        private void process(String errorMsg, JSONObject json) {
          if (json == null) {
            if (errorMsg == null || errorMsg.length() < 1) {
              errorMsg = "Unknown error";
            }
            if (callback != null) {
              callback.onResolved(errorMsg, null);
            }
          }
          else {
            // Written before the callback runs, so currentUser and later getUser calls for this id
            // see this copy.
            UrlDiskCache.getInstance().putObject(
              json,
              RequestHelper.USER_SHOW,
              "" + userId
            );
            User user = new User(json);
            // Crash reports are tagged only when this call fetched the logged-in user.
            if (user.getUserId().equals(UserInfoCache.getSharedInstance().getData().getId())) {
              Crashlytics.setUserIdentifier("" + user.getUserId());
              Crashlytics.setUserName(user.getNickname());
            }
            if (callback != null) {
              callback.onResolved(null, user);
            }
          }
        }
      },
      "" + userId
    );
  }

  /**
   * Reads the integer resource through the Application singleton on every call, so constructing a
   * User needs that instance to exist.
   */
  private Long defaultTrainerId() {
    int id = Application.getInstance().getResources().getInteger(R.integer.default_trainer_id);
    return new Long(id);
  }
}
