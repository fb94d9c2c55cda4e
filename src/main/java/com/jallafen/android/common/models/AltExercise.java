/*
 * Holds one exercise prescription and expands its raw sets, reps, weight, time and distance
 * strings into lists with one slot per set. Either constructor first copies the raw strings and
 * the set count. It then builds the per-set lists from them, using static helpers of
 * PlanWorkoutBlockExercise and generateWeightNumbers. exerciseSummary later reads those lists,
 * filtered by the field names in fields, to build one line of text; setSortOrder is the only
 * setter.
 */
package com.jallafen.android.common.models;

import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class AltExercise implements Serializable {
    private Long exerciseId;
    private Integer sets;
    protected List<Integer> repNumbers = new ArrayList<>();
    protected List<String> repStrings = new ArrayList<>();
    protected List<Double> weightNumbers = new ArrayList<>();
    protected List<Integer> timeNumbers = new ArrayList<>();
    protected List<Double> distanceNumbers = new ArrayList<>();

    private Integer rest;
    private Integer sortOrder;
    private String name;
    private String label;
    private String notes;
    private String setsString;
    private String repsString;
    private String weightsString;
    private String timesString;
    private String distancesString;
    private String defaultDistanceUnitType;
    private List<String> fields;

    /**
     * Copies a plan block exercise; label is fixed to "Default" rather than copied. sets must be
     * non-null, because generateWeightNumbers unboxes it as its loop bound.
     */
    public AltExercise(PlanWorkoutBlockExercise exercise) {
        exerciseId = exercise.exerciseId;
        setsString = exercise.setsString;
        repsString = exercise.repsString;
        weightsString = exercise.weightsString;
        timesString = exercise.timesString;
        distancesString = exercise.distancesString;
        sets = exercise.sets;
        rest = exercise.rest;
        sortOrder = exercise.sortOrder;
        name = exercise.name;
        label = "Default";
        setsString = exercise.setsString;
        repsString = exercise.repsString;
        notes = exercise.notes;
        defaultDistanceUnitType = exercise.defaultDistanceUnitType;
        fields = exercise.fields;

        // The raw strings and sets must be assigned before this point, since every derived list is
        // built from them.
        repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(repsString, sets);
        repStrings = PlanWorkoutBlockExercise.generateFieldStrings(repsString, sets);
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(timesString, sets);
        distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(distancesString, sets);
    }

    /**
     * Numeric keys are read by string-concatenating the value, so a missing key becomes the text
     * "null", which NumberUtils cannot parse and maps to the default 0; an absent "rest" gives
     * rest 0. String keys are assigned only when present, so absent ones stay null.
     */
    public AltExercise(Map<String, Object> jsonObject) {
        exerciseId = NumberUtils.toLong("" + jsonObject.get("id"), 0L);
        sets = PlanWorkoutBlockExercise.extractSetsNumber("" + jsonObject.get("sets"));
        rest = NumberUtils.toInt("" + jsonObject.get("rest"), 0);
        sortOrder = NumberUtils.toInt("" + jsonObject.get("sortOrder"), 0);
        if(jsonObject.containsKey("name")) {
            name = (String) jsonObject.get("name");
        }
        if(jsonObject.containsKey("label")) {
            label = (String) jsonObject.get("label");
        }
        if(jsonObject.containsKey("notes")) {
            notes = (String) jsonObject.get("notes");
        }

        // setsString keeps the raw "sets" text for the summary prefix, while sets holds the count
        // parsed by extractSetsNumber.
        if(jsonObject.containsKey("sets")) {
            setsString = "" + jsonObject.get("sets");
        }

        if(jsonObject.containsKey("reps")) {
            repsString = "" + jsonObject.get("reps");
        }

        if(jsonObject.containsKey("weight")) {
            weightsString = "" + jsonObject.get("weight");
        }

        if(jsonObject.containsKey("time")) {
            timesString = "" + jsonObject.get("time");
        }

        if(jsonObject.containsKey("distances")) {
            distancesString = "" + jsonObject.get("distances");
        }
        if(jsonObject.containsKey("distanceMeasurement")) {
            defaultDistanceUnitType = (String) jsonObject.get("distanceMeasurement");
        }
        if(jsonObject.containsKey("fields")) {
            fields = (List<String>) jsonObject.get("fields");
        }

        // A missing reps value or "-1" becomes "0" before the rep lists are built; weight, time
        // and distance strings get no such default and may reach the helpers as null.
        if(repsString == null || repsString.equals("-1")) {
            repsString = "0";
        }

        repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(repsString, sets);
        repStrings = PlanWorkoutBlockExercise.generateFieldStrings(repsString, sets);
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(timesString, sets);
        distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(distancesString, sets);
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Integer getSets() {
        return sets;
    }

    public Integer getRest() {
        return rest;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }

    public List<String> getRepStrings() {
        return repStrings;
    }

    public List<Integer> getRepNumbers() {
        return repNumbers;
    }

    public List<Double> getWeightNumbers() {
        return weightNumbers;
    }

    public List<Integer> getTimeNumbers() {
        return timeNumbers;
    }

    public List<Double> getDistanceNumbers() {
        return distanceNumbers;
    }

    public String getDefaultDistanceUnitType() { return defaultDistanceUnitType; }

    public List<String> getFields() {
        return fields;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    private List<Double> generateWeightNumbers(String weightsString, Integer sets) {
        List<Double> items = new ArrayList<Double>();
        for(int i = 0; i < sets; i ++) {
            items.add(new Double(NumberUtils.toDouble(weightsString)));
        }
        return items;
    }

    /**
     * Example: setsString "3", sets 3, fields [reps, weight], repStrings [10, 10, 8] and weight 50
     * give "3 sets: 10 x 50.0, 10 x 50.0, 8 x 50.0". Values appear in the fixed order reps,
     * weight, time, distance, whatever order fields lists them in. fields must be non-null.
     */
    public String exerciseSummary() {
        String summary = setsString + " " + (sets > 1 ? "sets" : "set") + ": ";
        List<String> components = new ArrayList<>();
        for(int i = 0; i < sets; i++) {
            List<String> subComponents = new ArrayList<>();
            // Each size check lets a list shorter than sets leave that value out for later sets
            // instead of throwing.
            if(fields.contains("reps") && repStrings.size() > i) {
                subComponents.add(repStrings.get(i));
            }

            if(fields.contains("weight") && weightNumbers.size() > i) {
                subComponents.add(weightNumbers.get(i) + "");
            }

            if(fields.contains("time") && timeNumbers.size() > i) {
                String value = DateUtils.getTimeString(timeNumbers.get(i));

                subComponents.add(value);
            }

            if(fields.contains("distance") && distanceNumbers.size() > i) {
                String value = MetricConversionStrategy.displayDistanceValue(distanceNumbers.get(i), defaultDistanceUnitType);

                String unit = MetricConversionStrategy.displayDistanceUnit(defaultDistanceUnitType);

                subComponents.add(value + " " + unit);
            }

            // A set with none of the chosen values is dropped, so no empty item or stray ", "
            // appears.
            if(subComponents.size() > 0) {
                components.add(Joiner.on(" x ").join(subComponents));
            }
        }

        return summary + Joiner.on(", ").join(components);
    }
}
