/*
 * Builds one exercise entry of a planned workout from a JSON object and turns its comma-delimited
 * per-set text (reps, weight, time, distance) into lists holding exactly one value per set. The
 * constructor reads every field first and only then calls the static generate helpers. Weights
 * pass through generateWeightNumbers, which may replace parsed values with percentages of a rep
 * max found through UserPlan. The derived lists are filled once at construction and read back by
 * the getters and by exerciseSummary, which formats them into one display line. Both the
 * constructor and setSortOrder keep each alternate exercise's sort order equal to this entry's.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class PlanWorkoutBlockExercise implements Serializable {

    /**
     * Stored in supersetState, which starts as NONE and changes only through setSupersetState.
     */
    public static enum BlockCellState {
        NONE,
        FIRST,
        MEMBER,
        LAST
    };

    protected Long planWorkoutBlockExerciseId = 0l;
    protected Long exerciseId = 0l;
    protected Long planWorkoutId = 0l;
    protected Integer sortOrder = 0;
    /**
     * Raw per-set text as received, for example "10,8,6" or "8-12"; the parsed lists below are
     * derived from these strings in the constructor, and nothing shown recomputes them afterwards.
     */
    protected String setsString = "";
    protected String repsString = "";
    protected String weightsString = "";
    protected String timesString = "";
    protected String distancesString = "";
    protected Integer sets = 0;
    protected Integer hours = 0;
    protected Integer minutes = 0;
    protected Integer seconds = 0;
    protected Integer rest = 0;
    protected Long repMaxExerciseId = 0l;

    protected String name = "";
    protected String notes = "";
    /**
     * Rep count held as text; getRepMaxWeight parses it as a whole number to pick which rep max
     * entry applies.
     */
    protected String repMaxCount = "";
    protected String defaultDistanceUnitType = "";

    protected ArrayList<AltExercise> alternateExercises = new ArrayList<AltExercise>();
    /**
     * Percentages are matched to sets by index: when a rep max weight is found, set i's weight
     * becomes that weight times the i-th percentage.
     */
    protected ArrayList<Integer> repMaxPercentages = new ArrayList<Integer>();

    protected ArrayList<String> fields = new ArrayList<String>();

    /**
     * Each list holds one entry per set, built from the matching raw string field.
     */
    protected List<Integer> repNumbers = new ArrayList<Integer>();
    protected List<String> repStrings = new ArrayList<String>();
    protected List<Double> weightNumbers = new ArrayList<Double>();
    protected List<Integer> timeNumbers = new ArrayList<Integer>();
    protected List<Double> distanceNumbers = new ArrayList<Double>();

    protected Boolean isSeries = false;

    private BlockCellState supersetState = BlockCellState.NONE;

    public PlanWorkoutBlockExercise(JSONObject dict) {

        // Numeric keys are read through string concatenation, so a missing key becomes "null",
        // fails to parse and yields 0; values pass through double and are truncated, so "3.7"
        // becomes 3.
        this.planWorkoutBlockExerciseId = new Double(NumberUtils.toDouble("" + dict.get("id"), 0)).longValue();
        this.exerciseId = new Double(NumberUtils.toDouble("" + dict.get("exercise_id"), 0)).longValue();
        this.planWorkoutId = new Double(NumberUtils.toDouble("" + dict.get("plan_workout_id"), 0)).longValue();
        this.repMaxExerciseId = new Double(NumberUtils.toDouble("" + dict.get("rep_max_exercise_id"), 0)).longValue();
        // sortOrder is parsed with toInt directly, so a decimal such as "2.5" fails and gives 0
        // rather than 2.
        this.sortOrder = new Double(NumberUtils.toInt("" + dict.get("sort_order"), 0)).intValue();

        this.sets = new Double(NumberUtils.toDouble("" + dict.get("sets"), 0)).intValue();
        this.hours = new Double(NumberUtils.toDouble("" + dict.get("hours"), 0)).intValue();
        this.minutes = new Double(NumberUtils.toDouble("" + dict.get("minutes"), 0)).intValue();
        this.seconds = new Double(NumberUtils.toDouble("" + dict.get("seconds"), 0)).intValue();
        this.rest = new Double(NumberUtils.toDouble("" + dict.get("rest"), 0)).intValue();

        // String fields are replaced only when the key is present, so absent keys keep the
        // empty-string defaults instead of becoming null.
        if (dict.getString("name") != null) {
            this.name = dict.getString("name");
        }
        if (dict.getString("sets_string") != null) {
            this.setsString = dict.getString("sets_string");
        }

        if (dict.getString("reps_string") != null) {
            this.repsString = dict.getString("reps_string");
        }

        if (dict.getString("weight") != null) {
            this.weightsString = dict.getString("weight");
        }

        if (dict.getString("time") != null) {
            this.timesString = dict.getString("time");
        }

        if (dict.getString("distance") != null) {
            this.distancesString = dict.getString("distance");
        }

        if (dict.getString("notes") != null) {
            this.notes = dict.getString("notes");
        }

        if (dict.getString("rep_max_count") != null) {
            this.repMaxCount = dict.getString("rep_max_count");
        }

        if (dict.getString("distance_measurement") != null) {
            this.defaultDistanceUnitType = dict.getString("distance_measurement");
        }

        // A present array replaces the default list; a missing one leaves the empty list, so the
        // later loops and generateWeightNumbers never see null.
        if (dict.getJSONArray("alternate_exercises") != null) {
            this.alternateExercises = new ArrayList<AltExercise>();
            JSONArray list = dict.getJSONArray("alternate_exercises");
            for (int i = 0; i < list.size(); i++) {
                JSONObject altDict = list.getJSONObject(i);
                AltExercise tmpAltExercise = new AltExercise(altDict);
                this.alternateExercises.add(tmpAltExercise);
            }
        }

        if (dict.getJSONArray("rep_max_percentages") != null) {
            this.repMaxPercentages = new ArrayList<Integer>();
            JSONArray list = dict.getJSONArray("rep_max_percentages");
            for (int i = 0; i < list.size(); i++) {
                Integer percentage = list.getInteger(i);
                this.repMaxPercentages.add(percentage);
            }
        }

        //fields
        if (dict.getJSONArray("fields") != null) {
            this.fields = new ArrayList<String>();
            JSONArray list = dict.getJSONArray("fields");
            for (int i = 0; i < list.size(); i++) {
                String field = list.getString(i);
                this.fields.add(field);
            }
        }

        if (dict.getBoolean("is_series") != null) {
            this.isSeries = dict.getBoolean("is_series");
        }

        // Alternates take this entry's sort order, the same rule setSortOrder applies later.
        for (int i = 0; i < this.alternateExercises.size(); i++) {
            AltExercise altExercise = this.alternateExercises.get(i);
            altExercise.setSortOrder(this.sortOrder);
        }

        // These calls come last because generateWeightNumbers reads repMaxPercentages,
        // planWorkoutId, repMaxExerciseId and repMaxCount, all of which must already be set; each
        // list gets sets entries, or none when sets is 0.
        this.repNumbers = generateIntegerNumbers(this.repsString, this.sets);
        this.repStrings = generateFieldStrings(this.repsString, this.sets);

        this.weightNumbers = generateWeightNumbers(this.weightsString, this.sets);
        this.timeNumbers = generateIntegerNumbers(this.timesString, this.sets);
        this.distanceNumbers = generateDoubleNumbers(this.distancesString, this.sets);
    }

    public Long getPlanWorkoutBlockExerciseId() {
        return planWorkoutBlockExerciseId;
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Long getPlanWorkoutId() {
        return planWorkoutId;
    }

    public Long getRepMaxExerciseId() {
        return repMaxExerciseId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Integer getSets() {
        return sets;
    }

    public Integer getHours() {
        return hours;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public Integer getRest() {
        return rest;
    }

    public String getName() {
        return name;
    }

    public String getSetsString() {
        return setsString;
    }

    public String getRepsString() {
        return repsString;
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

    public String getWeightsString() {
        return weightsString;
    }

    public String getTimesString() {
        return timesString;
    }

    public String getDistancesString() {
        return distancesString;
    }

    public String getNotes() {
        return notes;
    }

    public String getRepMaxCount() {
        return repMaxCount;
    }

    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }

    public List<AltExercise> getAlternateExercises() {
        return alternateExercises;
    }

    public List<Integer> getRepMaxPercentages() {
        return repMaxPercentages;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Integer> getRepNumbers() {
        return repNumbers;
    }

    public List<String> getRepStrings() {
        return repStrings;
    }

    public Boolean getIsSeries() {
        return isSeries;
    }

    public BlockCellState supersetState() {
        return supersetState;
    }

    /**
     * Returns the state just stored, so the call can be used as a value.
     */
    public BlockCellState setSupersetState(BlockCellState state) {
        this.supersetState = state;
        return this.supersetState;
    }

    /**
     * Keeps the alternates in step with this entry whenever the order changes.
     */
    public void setSortOrder(Integer newSortOrder) {
        this.sortOrder = newSortOrder;
        for (AltExercise altExercise : this.alternateExercises) {
            altExercise.setSortOrder(newSortOrder);
        }
    }

    /**
     * Takes the leading count of a display like "3-5", giving 3; "4" gives 4, and anything
     * non-numeric gives 0.
     */
    public static Integer extractSetsNumber(String setsDisplay) {
        Integer setsInteger = 0;
        if (setsDisplay.indexOf("-") >= 0) {
            String[] parts = setsDisplay.split("-");
            String setsString = parts[0];
            setsInteger = NumberUtils.toInt(setsString, 0);
        } else {
            setsInteger = NumberUtils.toInt("" + setsDisplay, 0);
        }
        return setsInteger;
    }

    /**
     * Produces numberOfSets integers from a comma list and reuses the first entry for sets beyond
     * the list's end, so "10,8" for 4 sets gives 10, 8, 10, 10. Null or empty input acts as "0",
     * and a zero or negative numberOfSets gives an empty list.
     */
    public static List<Integer> generateIntegerNumbers(String strRawNumbers, Integer numberOfSets) {

        //Using comma delimited string to create one array of values that is parsed as numbers
        if (strRawNumbers == null) {
            strRawNumbers = "";
        }

        List<Integer> generatedNumbers = new ArrayList<>();
        List<String> rawNumbers = Arrays.asList(strRawNumbers.split(","));

        // A blank string splits into one empty element, so it is swapped for "0" to give every set
        // a zero.
        if (rawNumbers.size() == 1 && rawNumbers.get(0).length() == 0)
            rawNumbers = new ArrayList<String>(Arrays.asList("0"));

        for (Integer i = 0; i < numberOfSets; i++) {

            String rawNumber = rawNumbers.get(0);
            if (i < rawNumbers.size()) {
                rawNumber = rawNumbers.get(i);
            }

            rawNumber = rawNumber.trim();

            // -1 is mapped to 0 before the hyphen check, which would otherwise cut it down to an
            // empty string.
            if (rawNumber.equals("-1")) {
                rawNumber = "0";
            }

            //For set ranges only the first value of the range is used
            if (rawNumber.indexOf("-") >= 0) {
                String[] rangeParts = rawNumber.split("-");
                rawNumber = rangeParts[0];
            }

            // Values that still fail to parse, such as "AMRAP" or "1.5", become 0, so the list
            // keeps one entry per set.
            try {
                Integer number = Integer.parseInt(rawNumber);
                generatedNumbers.add(number);

            } catch (Exception e) {
                generatedNumbers.add(0);
            }

        }

        return generatedNumbers;
    }

    /**
     * Follows the same rules as generateIntegerNumbers but parses decimals, so "2.5, 3" for 3 sets
     * gives 2.5, 3.0, 2.5.
     */
    public static List<Double> generateDoubleNumbers(String strRawNumbers, Integer numberOfSets) {

        //Using comma delimited string to create one array of values that is parsed as numbers
        if (strRawNumbers == null) {
            strRawNumbers = "";
        }

        List<Double> generatedNumbers = new ArrayList<>();
        List<String> rawNumbers = Arrays.asList(strRawNumbers.split(","));

        if (rawNumbers.size() == 1 && rawNumbers.get(0).length() == 0)
            rawNumbers = new ArrayList<String>(Arrays.asList("0"));

        for (Integer i = 0; i < numberOfSets; i++) {

            String rawNumber = rawNumbers.get(0);
            if (i < rawNumbers.size()) {
                rawNumber = rawNumbers.get(i);
            }

            rawNumber = rawNumber.trim();

            if (rawNumber.equals("-1")) {
                rawNumber = "0";
            }

            //For set ranges only the first value of the range is used
            if (rawNumber.indexOf("-") >= 0) {
                String[] rangeParts = rawNumber.split("-");
                rawNumber = rangeParts[0];
            }

            // Unparseable values become 0.0, which keeps one entry per set.
            try {
                Double number = Double.parseDouble(rawNumber);
                generatedNumbers.add(number);

            } catch (Exception e) {
                generatedNumbers.add(0d);
            }

        }

        return generatedNumbers;
    }

    /**
     * Keeps each set's text unparsed, so ranges and words survive: "8-12, AMRAP" for 3 sets gives
     * "8-12", "AMRAP", "8-12". Blank input gives "0" for every set.
     */
    public static List<String> generateFieldStrings(String strRawNumbers, Integer numberOfSets) {

        //Using comma delimited string to create one array of trimmed values, one per set
        if (strRawNumbers == null) {
            strRawNumbers = "";
        }

        List<String> generatedStrings = new ArrayList<String>();
        List<String> rawStrings = Arrays.asList(strRawNumbers.split(","));

        if (rawStrings.size() == 1 && rawStrings.get(0).length() == 0)
            rawStrings = new ArrayList<String>(Arrays.asList("0"));

        for (Integer i = 0; i < numberOfSets; i++) {

            String rawString = rawStrings.get(0);
            if (i < rawStrings.size()) {
                rawString = rawStrings.get(i);
            }

            rawString = rawString.trim();

            generatedStrings.add(rawString);

        }

        return generatedStrings;
    }

    /**
     * Instance method because it needs repMaxPercentages and the rep max lookup. It starts from
     * the parsed weights and overrides each set that has a percentage at its index, but only when
     * a positive rep max weight was found.
     */
    public List<Double> generateWeightNumbers(String strRawWeightNumbers, Integer numberOfSets) {

        //Using comma delimited string to create one array of values that is parsed as numbers
        List<Double> generatedNumbers = generateDoubleNumbers(strRawWeightNumbers, numberOfSets);

        List<Double> weightNumbers = new ArrayList<Double>();

        // Looked up once before the loop because it does not vary per set.
        Integer repMaxWeight = this.getRepMaxWeight();

        //Override weight percent calculation
        for (Integer i = 0; i < numberOfSets; i++) {
            if (this.repMaxPercentages.size() > i && repMaxWeight > 0) {
                Integer percentage = this.repMaxPercentages.get(i);
                // A rep max of 200 at 75 percent gives 150.0; dividing by 100.0 keeps integer
                // division from truncating the percentage to 0.
                Double newWeight = repMaxWeight * (percentage / 100.0);
                weightNumbers.add(newWeight);
            } else if (i < generatedNumbers.size()) {
                weightNumbers.add(generatedNumbers.get(i));
            } else {
                //Fall through condition -- we should not get here
                weightNumbers.add(new Double(NumberUtils.toDouble(strRawWeightNumbers)));
            }
        }

        return weightNumbers;
    }

    /**
     * Returns 0 unless there are percentages and the UserPlan for planWorkoutId holds a rep max
     * whose exercise equals repMaxExerciseId and whose rep count equals repMaxCount. The first
     * such entry wins, and its weight is truncated to an int.
     */
    public Integer getRepMaxWeight() {
        Integer repMaxWeight = 0;
        if (this.repMaxPercentages.size() >= 1) {
            //need to dig into userPlan object to get weight max
            UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(this.planWorkoutId);
            if (userPlan != null) {
                for (UserPlan.UserPlanRepMax tmpRepMax : userPlan.repMaxes) {
                    if (tmpRepMax.exerciseId.equals(this.repMaxExerciseId)) {
                        // Entries for the right exercise but a different rep count are skipped; a
                        // non-empty repMaxCount must be a whole number, since new Long throws
                        // NumberFormatException otherwise.
                        if (this.repMaxCount != null && !this.repMaxCount.isEmpty() && tmpRepMax.reps.equals(new Long(this.repMaxCount))) {
                            repMaxWeight = tmpRepMax.weight.intValue();
                            break;
                        }
                    }//end if(exerciseId == repMaxExerciseId)
                } //end for repMax
            } //end if(userPlan)
        } //end if(repMaxPercentages.size() >= 1)
        return repMaxWeight;
    }

    /**
     * Formats setsString, "set" or "sets" and a colon, then one group per set joined by ", ",
     * where each group is the listed fields joined by " x ". With setsString "2", 2 sets, fields
     * holding only "reps" and reps "10,8", the result is "2 sets: 10, 8".
     */
    public String exerciseSummary() {
        String unit = "set";
        // Only more than one set takes the plural, so 0 sets also reads "set".
        if (this.sets > 1) {
            unit = "sets";
        }
        String summary = this.setsString + " " + unit + ": ";

        List<String> setComponents = new ArrayList<String>();
        for (int i = 0; i < this.sets; i++) {
            List<String> fieldComponents = new ArrayList<String>();
            if (this.fields.contains("reps") && repStrings != null && i < repStrings.size()) {
                String fieldComponent = repStrings.get(i);
                fieldComponents.add(fieldComponent);
            }
            if (this.fields.contains("weight") && i < weightNumbers.size()) {
                Double fieldNumber = weightNumbers.get(i);
                // Zero weights and zero times are left out of a set's group, while distance is
                // shown even when it is 0.
                if (fieldNumber > 0) {
                    String fieldValue = MetricConversionStrategy.displayWeightValue(fieldNumber);
                    String unitName = MetricConversionStrategy.displayWeightUnit(fieldNumber);
                    String fieldComponent = fieldValue + " " + unitName;
                    fieldComponents.add(fieldComponent);
                }
            }
            // Only emptiness is checked here, which is enough because the constructor sized
            // timeNumbers and distanceNumbers to sets.
            if (this.fields.contains("time") && timeNumbers.size() > 0) {
                Integer fieldNumber = timeNumbers.get(i);
                if (fieldNumber > 0) {
                    String fieldComponent = DateUtils.getTimeString(new Double(fieldNumber));
                    fieldComponents.add(fieldComponent);
                }
            }
            if (this.fields.contains("distance") && distanceNumbers.size() > 0) {
                Double fieldNumber = distanceNumbers.get(i);
                String fieldValue = MetricConversionStrategy.displayDistanceValue(fieldNumber, this.defaultDistanceUnitType);
                String unitName = MetricConversionStrategy.displayDistanceUnit(this.defaultDistanceUnitType);
                String fieldComponent = fieldValue + " " + unitName;
                fieldComponents.add(fieldComponent);
            }
            // A set with no matching fields adds an empty string, which still takes its place
            // between the commas.
            setComponents.add(StringUtils.join(fieldComponents, " x "));
        } //end for sets

        summary += StringUtils.join(setComponents, ", ");

        return summary;
    }

}
