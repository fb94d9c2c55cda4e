/*
 * Holds a user's account profile, filled by FastJSONParser from a JSON response or created empty,
 * and getGuest gives a placeholder account. fillJSON first registers a class-wide handler for
 * auth_token and then parses. During that parse, parseField takes over workout_plan_id. The
 * getters return stored values, and the setters change fields on this object only.
 * getActivityIntent builds a web view request for this user's activity on the current day.
 */
package com.jallafen.android.common.objects.user;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class UserInfoObject implements Serializable, FieldParsible {
    private long updated_at;
    private boolean uses_metric;
    private String time_zone;
    private String location;
    private String zip_code;
    private long birthdate;
    private long trial_start;
    private long trial_length;
    private int privacy_level;
    private long id;
    private long battles_won;
    private long battles_lost;
    private long created_at;
    private long follower_count;
    private long following_count;
    private String rk_access_token;
    private int rk_id;
    private long gym_id;
    private int level;
    private long points_until_next_level;
    private double level_completion;
    private long rank;
    private double total_cardio;
    private long total_weight;
    private int current_frc_score;
    private String gym_description;
    private String email;
    private String first_name;
    private String last_name;
    private String gender;
    private int num_completed_challenges;
    private int num_workouts;
    private int total_calories;
    /**
     * Stays 0 unless parseField receives an Integer value.
     */
    private long workout_plan_id = 0L;
    private int num_badges;
    private String fitness_grade;
    private int premium;
    private String profile_image;
    private boolean receive_newsletter;
    /**
     * Null unless parsing fills it.
     */
    private ArrayList<Integer> badges;
    private String auth_token;
    private long points;
    private String nickname;
    private long last_badge_id;
    private String about_me;
    private double height;
    private double weight;

    public static UserInfoObject getGuest() {
        UserInfoObject guestUser = new UserInfoObject();

        // Only email is set, to "GUEST". Every other field keeps its Java default, so id is 0 and
        // the token is null.
        guestUser.email = "GUEST";

        return guestUser;
    }

    public UserInfoObject() {
    }

    public UserInfoObject(JSONObject object) {
        // Starts without a token, so during the parse below the handler's fallback is null.
        auth_token = null;
        fillJSON(object);
    }

    /**
     * Can also be called on an existing object to refresh it. A response without a usable token
     * then keeps the current one.
     */
    public void fillJSON(JSONObject object) {
        // Keep the current token when the response carries none
        ClassFieldMap.putHandler(UserInfoObject.class, "auth_token", new FieldHandler<Object, String>() {
            @Override
            public String handleData(Object inData) {
                String retString;
                // A nested object in place of the token keeps the current value. Any other value
                // is turned into text, and an empty result also keeps the current value.
                if (inData instanceof JSONObject) {
                    retString = auth_token;
                } else {
                    retString = inData.toString();
                    if (StringUtils.stringNullOrEmpty(retString)) {
                        retString = auth_token;
                    }
                }
                return retString;
            }
        });
        // The handler must be in place before parsing starts. It is registered for the class, not
        // for the object, and it captures this instance. Each fillJSON call therefore replaces it,
        // and the fallback token comes from whichever object called last.
        new FastJSONParser<UserInfoObject>().parse(this, object);
    }

    public int getCurrent_frc_score() {
        return current_frc_score;
    }

    public int getLevel() {
        return level;
    }

    public int getNum_badges() {
        return num_badges;
    }

    public int getNum_completed_challenges() {
        return num_completed_challenges;
    }

    public int getNum_workouts() {
        return num_workouts;
    }

    public int getPrivacy_level() {
        return privacy_level;
    }

    public int getPremium() {
        return premium;
    }

    public int getRk_id() {
        return rk_id;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getFitness_grade() {
        return fitness_grade;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getGender() {
        return gender;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfile_image() {
        // Never returns null: a null or empty value gives "", which UserObject's constructor
        // relies on before calling replace.
        return StringUtils.stringNullOrEmpty(profile_image) ? "" : profile_image;
    }

    public String getGym_description() {
        return gym_description;
    }

    public String getRk_access_token() {
        return rk_access_token;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public String getLocation() {
        return location;
    }

    public String getZip_code() {
        return zip_code;
    }

    public long getBirthdate() {
        return birthdate;
    }

    public long getTrial_start() {
        return trial_start;
    }

    public long getId() {
        return id;
    }

    public long getBattles_won() {
        return battles_won;
    }

    public long getBattles_lost() {
        return battles_lost;
    }

    public long getCreated_at() {
        return created_at;
    }

    public long getFollower_count() {
        return follower_count;
    }

    public long getFollowing_count() {
        return following_count;
    }

    public long getGym_id() {
        return gym_id;
    }

    public long getPoints_until_next_level() {
        return points_until_next_level;
    }

    public long getRank() {
        return rank;
    }

    public long getTotal_weight() {
        return total_weight;
    }

    public long getTrial_length() {
        return trial_length;
    }

    public long getWorkout_plan_id() {
        return workout_plan_id;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public boolean isReceive_newsletter() {
        return receive_newsletter;
    }

    public boolean isUses_metric() {
        return uses_metric;
    }

    public double getLevel_completion() {
        return level_completion;
    }

    public double getTotal_cardio() {
        return total_cardio;
    }

    public ArrayList<Integer> getBadges() {
        return badges;
    }

    public long getPoints() {
        return points;
    }

    public String getAboutMe() {
        return about_me;
    }

    public boolean isPremium() {
        // Only 1 counts as premium, so 0, 2 or any other value reads as false. setPremium writes
        // back only 1 or 0.
        return premium == 1;
    }

    public void setUsesMetric(boolean usesMetric) {
        uses_metric = usesMetric;
    }

    public void setPremium(boolean premium) {
        this.premium = premium ? 1 : 0;
    }

    public double getHeight() {
        return height;
    }

    public double getWeight() {
        return weight;
    }

    public Bundle getActivityIntent() {
        DateTime dateTime = DateUtils.getLenientDay();
        // %02d sets a minimum width, so month 3 and day 9 print as "03" and "09", while a
        // four-digit year prints unchanged.
        String dateString = String.format("%02d-%02d-%02d", dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth());

        // Passes this user's id with the day string; for a guest the id is 0.
        return WebViewRequestHelper.ACTIVITY.getIntent(id, dateString);
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;
        if (inFieldName.equals("workout_plan_id")) {
            // Only an Integer is kept. Null, a Long or a String all store 0, so "12" sent as text
            // gives 0 rather than 12.
            if (inData == null || !(inData instanceof Integer)) {
                this.workout_plan_id = 0;
            }
            else {
                // Unboxes the Integer and widens it into the long field.
                this.workout_plan_id = (int) inData;
            }
            handled = true;
        }
        // True only for workout_plan_id; every other field returns false and is not handled here.
        return handled;
    }

    public void setTimeZone(String timeZone) {
        time_zone = timeZone;
    }

    public void setPrivacyLevel(int privacyLevel) {
        this.privacy_level = privacyLevel;
    }

    public void setReceiveNewsletter(boolean receiveNewsletter) {
        receive_newsletter = receiveNewsletter;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public void setLastName(String lastName) {
        this.last_name = lastName;
    }

    public void setNickName(String nickName) {
        this.nickname = nickName;
    }

    public void setBirthdate(long birthday) {
        this.birthdate = birthday;
    }

    public void setAboutMe(String aboutMe) {
        about_me = aboutMe;
    }

    public void setZipcode(String zipcode) {
        this.zip_code = zipcode;
    }

    public void setRk_access_token(String rk_access_token) {
        this.rk_access_token = rk_access_token;
    }

    public void setRk_id(int rk_id) {
        this.rk_id = rk_id;
    }
}
