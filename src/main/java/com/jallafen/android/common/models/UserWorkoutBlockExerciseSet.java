/*
 * Holds one performed set of an exercise and formats it as text. The constructor reads numbers
 * leniently. Which values setSummary includes depends on the fields list, which the constructor
 * leaves empty and the owning exercise supplies through setFields. Until that call no value is
 * included.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;

public class UserWorkoutBlockExerciseSet implements Serializable {
    protected Long reps = 0L;
    protected Long time = 0L;
    protected Long index = 0L;
    protected Long totalPoints = 0L;
    protected Double weight = 0.0;
    protected Double distance = 0.0;
    protected String distanceMeasurement = "";
    /**
     * Replaced through setFields; UserWorkoutBlockExercise passes its own list, which all its sets
     * share.
     */
    protected ArrayList<String> fields = new ArrayList<>();
    protected Boolean pr = false;
    protected Boolean sr = false;
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    public UserWorkoutBlockExerciseSet (JSONObject jsonObject) {
        // Each numeric value is turned into text and parsed as a double, so a missing key (text
        // "null") or a non-numeric value falls back to 0. Whole-number fields drop any fraction: a
        // reps value of 12.7 becomes 12.
        this.reps = new Double(NumberUtils.toDouble(jsonObject.get("reps") + "", 0)).longValue();
        this.time = new Double(NumberUtils.toDouble(jsonObject.get("time") + "", 0)).longValue();
        this.totalPoints = new Double(NumberUtils.toDouble(jsonObject.get("total_points") + "", 0)).longValue();
        // Weight and distance keep their fractional part.
        this.weight = new Double(NumberUtils.toDouble(jsonObject.get("weight") + "", 0));
        this.distance = new Double(NumberUtils.toDouble(jsonObject.get("distance") + "", 0));

        if (jsonObject.getString("distance_measurement") != null)
            this.distanceMeasurement = jsonObject.getString("distance_measurement");

        if (jsonObject.getBoolean("pr") != null)
            this.pr = jsonObject.getBoolean("pr");

        if (jsonObject.getBoolean("sr") != null)
            this.sr = jsonObject.getBoolean("sr");

        // Seconds are scaled to milliseconds, as in the exercise class; without the key the epoch
        // default stays.
        if (jsonObject.getLong("created_at") != null) {
            Long timestamp = jsonObject.getLong("created_at");
            if (timestamp != null)
                this.createdAt = new DateTime(timestamp * 1000);
        }

        if (jsonObject.getLong("updated_at") != null) {
            Long timestamp = jsonObject.getLong("updated_at");
            if (timestamp != null)
                this.updatedAt = new DateTime(timestamp * 1000);
        }
    }

    public Long getReps() {
        return reps;
    }

    public Long getTime() {
        return time;
    }

    public Long getIndex() {
        return index;
    }

    public Long getTotalPoints() {
        return totalPoints;
    }

    public Double getWeight() {
        return weight;
    }

    public Double getDistance() {
        return distance;
    }

    public String getDistanceMeasurement() {
        return distanceMeasurement;
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    /**
     * Stores the given list itself, so later changes to it show up in this set's summary.
     */
    public void setFields(ArrayList<String> fields) {
        this.fields = fields;
    }

    public Boolean getPr() {
        return pr;
    }

    public Boolean getSr() {
        return sr;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Adds one part per listed field in the fixed order reps, weight, time, distance and joins the
     * parts with " x ". With fields reps and weight and 10 reps, the text is "10 x " followed by
     * the weight text. The order of names in the list does not affect the output order.
     */
    public String setSummary() {
        String summary = "";

        List<String> components = new ArrayList<>();

        if (fields.contains("reps")) {
            String repsPart = "" + reps;
            components.add(repsPart);
        }

        if (fields.contains("weight")) {
            // Both the value text and the unit text come from MetricConversionStrategy, given the
            // stored weight.
            String value = MetricConversionStrategy.displayWeightValue(weight);
            String unit = MetricConversionStrategy.displayWeightUnit(weight);
            String weightPart = value + " " + unit;
            components.add(weightPart);
        }

        if (fields.contains("time")) {
            // The stored seconds are passed as a Double to DateUtils.getTimeString for formatting.
            String timePart = DateUtils.getTimeString(new Double(time));
            components.add(timePart);
        }

        if (fields.contains("distance")) {
            // Unlike weight, the distance value and unit also depend on distanceMeasurement as
            // read from the JSON.
            String value = MetricConversionStrategy.displayDistanceValue(distance, distanceMeasurement);
            String unit = MetricConversionStrategy.displayDistanceUnit(distanceMeasurement);
            String distancePart = value + " " + unit;
            components.add(distancePart);
        }

        summary += StringUtils.join(components, " x ");

        return summary;
    }

    /**
     * Singular only when totalPoints equals 1, giving "1 pt"; otherwise, e.g., "3 pts".
     */
    public String pointsSummary() {
        String summary = "";
        String pointsString = "";

        if (totalPoints == 1) {
            pointsString = "pt";
        } else {
            pointsString = "pts";
        }

        summary = totalPoints + "";

        if (summary.length() <= 0) {
            summary = "0";
        }

        summary += " " + pointsString;
        return summary;
    }
}
