/*
 * Holds one set of an exercise (reps, weight, time, distance) as a serializable form. It is filled
 * either from an Android Bundle through PowerInflater or from a stored set model. Both summary
 * methods include only the measures named in `fields` and join them with " x ", formatting weight
 * and distance through MetricConversionStrategy and time through DateUtils. The distance unit in
 * currentDistanceUnitType is shared by the parsing, display and unit-cycling methods, and each of
 * those branches on UserInfoCache.usesMetric(). Points are only filled by calculateTotals, and
 * toJSON gives the outgoing attributes.
 */
package com.jallafen.android.common.objects.forms;

import android.os.Bundle;
import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Ignore
@SuppressWarnings("serial")
public class UserWorkoutBlockExerciseSetForm implements Serializable {
	/* Fields that get filled in from the bundle */
	@PIArg
	private double total_weight;
	@PIArg
	private double time;
	@PIArg
	private double distance;
	/**
	 * Per-rep weight, which is what the summaries, toJSON and isEqualToSuggestion use.
	 */
	private double weight;
	/**
	 * Defaults to 0 so the bundle constructor's divide-by-reps guard applies when the bundle
	 * carries no reps.
	 */
	@PIArg
	private Integer repNumber = 0;
	/**
	 * Rep text shown by suggestionSummary; setRepNumber does not update it, so callers set both.
	 */
	private String repDisplay = "0";
	private boolean didLogTime = false;
	private Long exerciseSetNum;
	private long hours;
	private long minutes;
	private long secs;
	private int number;
	private long points;
	private boolean isPr;
	private boolean isSr;
	private Long exerciseSetRestTime;
	private String id;
    /**
     * Defaults to NOT_STARTED; it takes part in equals but not in hashCode.
     */
    private UserWorkoutExerciseForm.WorkoutExerciseFormCompletionStatus mStatus = UserWorkoutExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED;
    /**
     * Measure names ("reps", "weight", "time", "distance") that decide which parts the summaries
     * include and that isEqualToSuggestion compares.
     */
    private List<String> fields = new ArrayList<String>();
    /**
     * The switch methods cycle among "miles", "yards" and "feet"; any other value is left
     * unchanged by them and is not scaled by the extract methods.
     */
    private String currentDistanceUnitType = "miles";

	public UserWorkoutBlockExerciseSetForm() {
	}
	
	public UserWorkoutBlockExerciseSetForm(Bundle bundle) {
		// loadBundle fills only the @PIArg fields, so weight must be derived afterwards.
		PowerInflater.loadBundle(this, bundle);
		// Example: total_weight 300 with repNumber 10 gives weight 30; with repNumber 0 the
		// divisor becomes 1, so weight equals the total.
		weight = total_weight / (repNumber == 0 ? 1 : repNumber);
	}

	public UserWorkoutBlockExerciseSetForm(UserWorkoutBlockExerciseSet
			userWorkoutBlockExerciseSet) {
		repNumber = userWorkoutBlockExerciseSet.getReps().intValue();
		repDisplay = ""+repNumber;
		weight = userWorkoutBlockExerciseSet.getWeight();
		// longValue() drops any fraction of the model's time before it is stored back as a double.
		time = userWorkoutBlockExerciseSet.getTime().longValue();
		distance = userWorkoutBlockExerciseSet.getDistance();

		// The model's index is zero-based and the set number is one-based, so index 0 becomes set
		// 1.
		exerciseSetNum = userWorkoutBlockExerciseSet.getIndex() + 1L;
		currentDistanceUnitType = userWorkoutBlockExerciseSet.getDistanceMeasurement();

		// Points start at zero until calculateTotals runs.
		points = 0;

		fields = userWorkoutBlockExerciseSet.getFields();
	}

	public double getWeight() {
		return weight;
	}
	
	public void setWeight(double weight) {
		this.weight = weight;
	}
	
	public Integer getRepNumber() {
		return repNumber;
	}

	public String getRepDisplay() {
		return repDisplay;
	}


	public void setRepNumber(Integer reps) {
		this.repNumber = reps;
	}

	public void setRepDisplay(String reps) {
		this.repDisplay = reps;
	}
	
	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	public double getDistance() {
		// Rounds only the returned value: a stored 3.14159 reads as 3.14 and stays unrounded in
		// the field, in equals and in toJSON. new BigDecimal(double) keeps the exact binary value,
		// so a half-way decimal such as 2.675 can round down.
		return new BigDecimal(distance).setScale(2,RoundingMode.HALF_UP ).doubleValue();
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getPoints() {
		return points;
	}

	public boolean isPr() {
		return isPr;
	}

	public boolean isSr() {
		return isSr;
	}

	public boolean getDidLogTime() {
		return didLogTime;
	}

	public void setDidLogTime(boolean didLogTime) {
		this.didLogTime = didLogTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setExerciseSetNum(Long exerciseSetNum) {
        this.exerciseSetNum = exerciseSetNum;
    }

	public Long getExerciseSetNum() {
		return exerciseSetNum;
	}

	public Long getExerciseSetRestTime() {
		return exerciseSetRestTime;
	}

	public void setExerciseSetRestTime(Long exerciseSetRestTime) {
		this.exerciseSetRestTime = exerciseSetRestTime;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

    public void setCurrentDistanceUnitType(String currentDistanceUnitType){
        this.currentDistanceUnitType = currentDistanceUnitType;
    }

    public String getCurrentDistanceUnitType(){
        return currentDistanceUnitType;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UserWorkoutBlockExerciseSetForm that = (UserWorkoutBlockExerciseSetForm) o;

		if (exerciseSetNum != null ? !exerciseSetNum.equals(that.exerciseSetNum) : that.exerciseSetNum != null)
			return false;
		if (Double.compare(that.distance, distance) != 0)
			return false;
		if (hours != that.hours)
			return false;
		if (isPr != that.isPr)
			return false;
		if (isSr != that.isSr)
			return false;
		if (minutes != that.minutes)
			return false;
		if (didLogTime != that.didLogTime)
			return false;
		if (number != that.number)
			return false;
		if (points != that.points)
			return false;
		if (repNumber != null ? !repNumber.equals(that.repNumber) : that.repNumber != null)
			return false;
		if (secs != that.secs)
			return false;
		if (Double.compare(that.time, time) != 0)
			return false;
		if (Double.compare(that.total_weight, total_weight) != 0)
			return false;
		if (weight != that.weight)
			return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (mStatus != that.mStatus) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
        result = id != null ? id.hashCode() : 0;
        // repNumber is unboxed here, so it must be non-null for hashCode to work.
        result = 31 * result + repNumber;
		temp = Double.doubleToLongBits(weight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(total_weight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(time);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (hours ^ (hours >>> 32));
		result = 31 * result + (int) (minutes ^ (minutes >>> 32));
		result = 31 * result + (int) (secs ^ (secs >>> 32));
		result = 31 * result + number;
		temp = Double.doubleToLongBits(distance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (points ^ (points >>> 32));
		result = 31 * result + (isPr ? 1 : 0);
		result = 31 * result + (isSr ? 1 : 0);
		return result;
	}
	
	/**
	 * Returns the summary text and does not change the form. Unlike suggestionSummary it includes
	 * zero values. Example: fields ["reps","weight"] with 10 reps gives "10 x <weight value>
	 * <unit>".
	 */
	public String setSummary() {
		List<String> fieldComponents = new ArrayList<String>();

		if(fields.contains("reps")) {
			String fieldComponent = repNumber + "";
			fieldComponents.add(fieldComponent);
		}
		
		if(fields.contains("weight")) {
			String fieldValue = MetricConversionStrategy.displayWeightValue(weight);
			String fieldUnit = MetricConversionStrategy.displayWeightUnit(weight);
			String fieldComponent = fieldValue + " " + fieldUnit;
			fieldComponents.add(fieldComponent);
		}

		if(fields.contains("time")) {
			String fieldComponent = DateUtils.getTimeString(Double.valueOf(time));
			fieldComponents.add(fieldComponent);
		}

		if(fields.contains("distance")) {
			String fieldValue = MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType);
			String fieldUnit = MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
			String fieldComponent = fieldValue + " " + fieldUnit;
			fieldComponents.add(fieldComponent);
		}

		return StringUtils.join(fieldComponents, " x ");
	}
	
    /**
     * Includes a measure only when it is listed in fields and is positive. Reps come from
     * repDisplay rather than repNumber, so a custom rep text shows as given.
     */
    public String suggestionSummary() {
		List<String> fieldComponents = new ArrayList<String>();

		if(fields.contains("reps") && repNumber != null && repNumber > 0) {
			String fieldComponent = repDisplay;
			fieldComponents.add(fieldComponent);
		}
		
		if(fields.contains("weight") && weight > 0) {
			String fieldValue = MetricConversionStrategy.displayWeightValue(weight);
			String fieldUnit = MetricConversionStrategy.displayWeightUnit(weight);
			String fieldComponent = fieldValue + " " + fieldUnit;
			fieldComponents.add(fieldComponent);
		}

		if(fields.contains("time") && time > 0) {
			String fieldComponent = DateUtils.getTimeString(new Double(time));
			fieldComponents.add(fieldComponent);
		}

		if(fields.contains("distance") && distance > 0) {
			String fieldValue = MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType);
			String fieldUnit = MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
			String fieldComponent = fieldValue + " " + fieldUnit;
			fieldComponents.add(fieldComponent);
		}
		
		// Guava's Joiner rejects null elements, so empty and null parts such as a blank repDisplay
		// or time string are removed before joining.
		fieldComponents.removeAll(Arrays.asList("", null));

		return Joiner.on(" x ").join(fieldComponents);
	}

    /**
     * Compares only the set's measures and its field list, not id, status or points. A null
     * repNumber or null fields on this form skips that check, and the doubles must match exactly.
     */
    public Boolean isEqualToSuggestion(UserWorkoutBlockExerciseSetForm suggestionForm) {
        if (repNumber != null && !repNumber.equals(suggestionForm.repNumber)) return false;
        if (weight != suggestionForm.getWeight()) return false;
        if (time != suggestionForm.getTime()) return false;
        if (distance != suggestionForm.distance) return false;
        if (fields != null && !fields.equals(suggestionForm.getFields())) return false;


        return true;
    }

	/**
	 * Turns user-typed distance text into a stored distance, using the metric or imperial scaling
	 * for the current unit.
	 */
	public Double extractFromDisplayDistance(String s){
		if(UserInfoCache.usesMetric()){
			return extractFromDisplayDistanceMetric(s);
		}
		return extractFromDisplayDistanceImperial(s);
	}

	public Double extractFromDisplayDistanceMetric(String s){
		Double d = 0.0;

		try {
			// Commas are stripped first, so "1,250.5" parses as 1250.5. Unparsable or null input
			// is caught and leaves 0.0.
			String s2 = s.replaceAll(",", "");
			d = Double.valueOf(s2);
		} catch (Exception e){}

		// The factor is chosen by unit; "yards" and "feet" share the same metric factor.
		if(currentDistanceUnitType.equals("miles")){
			d = d*MetricConversionStrategy.ConversionStrategy_FtInKm;
		} else if(currentDistanceUnitType.equals("yards")){
			d = d*MetricConversionStrategy.ConversionStrategy_FtInM;
		} else if(currentDistanceUnitType.equals("feet")){
			d = d*MetricConversionStrategy.ConversionStrategy_FtInM;
		}
		return d;
	}

	public Double extractFromDisplayDistanceImperial(String s){
		Double d = 0.0;

		try {
			String s2 = s.replaceAll(",", "");
			d = Double.valueOf(s2);
		} catch (Exception e){}

		// "feet" keeps the parsed number unscaled, as does any unit not listed here.
		if(currentDistanceUnitType.equals("miles")){
			d = d*MetricConversionStrategy.ConversionStrategy_FtInMi;
		} else if(currentDistanceUnitType.equals("yards")){
			d = d*MetricConversionStrategy.ConversionStrategy_FtInYd;
		} else if(currentDistanceUnitType.equals("feet")){
		}
		return d;
	}

	/**
	 * Moves to the next distance unit for the user's measurement system; repeated calls cycle.
	 */
	public void switchCurrentDistanceUnitType(){
		if(UserInfoCache.usesMetric()){
			switchCurrentDistanceUnitTypeMetric();
		} else {
			switchCurrentDistanceUnitTypeImperial();
		}
	}
	
	/**
	 * Metric cycle: miles goes to feet and back to miles, and yards goes to miles, so yards is not
	 * reached again.
	 */
	public void switchCurrentDistanceUnitTypeMetric(){
		if(currentDistanceUnitType.equals("miles")){
			currentDistanceUnitType = "feet";
		} else if(currentDistanceUnitType.equals("yards")){
			currentDistanceUnitType = "miles";
		} else if(currentDistanceUnitType.equals("feet")){
			currentDistanceUnitType = "miles";
		}
	}
	
	/**
	 * Imperial cycle: miles, yards, feet, then back to miles.
	 */
	public void switchCurrentDistanceUnitTypeImperial(){
		if(currentDistanceUnitType.equals("miles")){
			currentDistanceUnitType = "yards";
		} else if(currentDistanceUnitType.equals("yards")){
			currentDistanceUnitType = "feet";
		} else if(currentDistanceUnitType.equals("feet")){
			currentDistanceUnitType = "miles";
		}
	}
	
	public String displayDistanceValue(){
		return MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType);
	}

	public String displayDistanceUnit(){
		return MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
	}
	
	public void calculateTotals(Long difficultyLevelId){
		// Passes this form itself to the strategy. The result is stored in points, which then
		// affects equals and hashCode.
		points = PointCalculationStrategy.getTotalPointsForExerciseSetForm(this, difficultyLevelId);
	}
	
	// Deep copy through serialization; null if it fails
	@Override
	public UserWorkoutBlockExerciseSetForm clone(){
		UserWorkoutBlockExerciseSetForm clonedForm = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The stream holds only the object written above, so the cast matches its type.
            clonedForm = (UserWorkoutBlockExerciseSetForm)ois.readObject();
        }
        catch (Exception e) {
		    // Errors are only logged, and the method returns the null it started with.
		    Log.e("","" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
		}
		return clonedForm;
	}

	/**
	 * Sends per-rep weight and the unrounded distance. points, id and fields are not included.
	 */
	public JSON toJSON() {

		JSONObject setAttributes = new JSONObject();

		setAttributes.put("reps", repNumber);
		setAttributes.put("weight", weight);
		setAttributes.put("distance", distance);
		setAttributes.put("time", time);
		setAttributes.put("distance_measurement",currentDistanceUnitType);

		return setAttributes;
	}
}
