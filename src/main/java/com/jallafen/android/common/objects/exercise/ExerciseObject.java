/*
 * Holds one exercise's descriptive data (types, tips, steps, variations, muscle groups,
 * difficulty, pacing and a YouTube link), stored through ActiveAndroid @Column fields and built
 * empty or from a fastjson object handed to AppObject. List getters never return null, so callers
 * can iterate without checks. getRank feeds compareTo so lists of exercises sort by rank, while
 * filter and getAllKeywords both match against the same three sources: the name, the
 * comma-separated other names and the muscle groups.
 */
package com.jallafen.android.common.objects.exercise;

import android.net.Uri;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.requests.RequestHelper;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * present an object info about the exercise
 */
public class ExerciseObject extends AppObject implements Serializable, PowerObjectViewFilterAdapter.Filterable {

    /**
     * List columns may be null when nothing was stored; the getters below replace null with a
     * fresh empty list.
     */
    @Column
    private ArrayList<String> types;
	@Column
	private ArrayList<String> tips;
	@Column
	private ArrayList<String> steps;
	@Column
	private ArrayList<String> variations;
	@Column
	private ArrayList<String> muscle_groups;
	@Column
	private String other_names;
	@Column
	private int rank;
	@Column
	private int primary_muscle_group_id;
	@Column
	private int rating;
	@Column
	private String difficulty_level;
	@Column
	private String ex_type;
	@Column
	private String youtube_url;
	@Column
	private int average_rep_time;
	@Column
	private String pace;
	@Column
	private int scoring_difficulty;
	@Column
	private int met;
	@Column
	private long mechanics_type_id;

	public List<String> getMuscleGroups() {
		return muscle_groups != null ? muscle_groups : new ArrayList<String>();
	}

	public List<String> getTypes() {
		return types != null ? types : new ArrayList<String>();
	}

	public List<String> getTips() {
		return tips != null ? tips : new ArrayList<String>();
	}

	public List<String> getSteps() {
		return steps != null ? steps : new ArrayList<String>();
	}

	public List<String> getVariations() {
		return variations != null ? variations : new ArrayList<String>();
	}

	/**
	 * Each type is followed by " / ", so ["Strength", "Cardio"] gives "Strength / Cardio / " and
	 * an empty list gives "".
	 */
	public String getTypeString() {
		List<String> types = getTypes();
		String typesString = "";
		if (types != null) {
			for (String type : types) {
				typesString += type + " / ";
			}
		}
		return typesString;
	}

	public ExerciseObject() {
		super();
	}

	/**
	 * Field population from the JSON is done by the AppObject constructor.
	 */
	public ExerciseObject(JSONObject object) {
		super(object);
	}

	/**
	 * Appends the id to the exercises share URL from RequestHelper.
	 */
	public String getLink() {
		return RequestHelper.EXERCISES.getShareUrl() + getId();
	}

	/**
	 * An unset rank of 0 becomes 999999, so in ascending sorts unranked exercises come after
	 * ranked ones, e.g. ranks 3, 0, 1 sort as 1, 3, 0.
	 */
	public int getRank() {
		return rank == 0 ? 999999 : rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getPrimary_muscle_group_id() {
		return primary_muscle_group_id;
	}

	public void setPrimary_muscle_group_id(int primary_muscle_group_id) {
		this.primary_muscle_group_id = primary_muscle_group_id;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getDifficulty_level() {
		return difficulty_level;
	}

	public void setDifficulty_level(String difficulty_level) {
		this.difficulty_level = difficulty_level;
	}

	public String getYoutube_url() {
		return youtube_url;
	}

	public void setYoutube_url(String youtube_url) {
		this.youtube_url = youtube_url;
	}

	// 유툽아이디를 얻는다.
	// 실례 - http://www.youtube.com/watch?v=t98QymZEj3M 을 t98QymZEj3M 를 돌려준다.
    public String getYouTubeId() {
        // Reads the "v" query parameter; Uri.getQueryParameter returns null when the URL has no
        // such parameter.
        return Uri.parse(youtube_url).getQueryParameter("v");
    }

	public String getImageURL() {
		// Returns null for a null or empty URL; otherwise puts the parsed video id into the
		// high-quality thumbnail URL pattern.
		return StringUtils.stringNullOrEmpty(youtube_url) ? null : String.format("http://img.youtube.com/vi/%1s/hqdefault.jpg", getYouTubeId());
	}

	public int getAverage_rep_time() {
		return average_rep_time;
	}

	public String getPace() {
		return pace;
	}
	
	public int getScoring_difficulty() {
		return scoring_difficulty;
	}
	
	public int getMet() {
		return met;
	}
		
	public long getMechanics_type_id() {
		return mechanics_type_id;
	}	

	/**
	 * Gives "" instead of null so callers can use the raw comma-separated text directly.
	 */
	public String getOtherNames() {
		return other_names == null ? "" : other_names;
	}

	/**
	 * Splits on commas without trimming, so "Press, Push" yields "Press" and " Push"; null yields
	 * an empty array.
	 */
	public String[] getOtherNamesArray() {
		String[] firstNames = new String[0];
		if (other_names != null) {
			firstNames = other_names.split(",");
		}
		return firstNames;
	}

	public void init() {
	}

	@Override
	public int compareTo(AppObject another) {
		// Exercises compare by getRank, so two unranked ones (both 999999) compare equal; any
		// other AppObject falls back to the superclass ordering.
		if (another instanceof ExerciseObject) {
			return Integer.valueOf(getRank()).compareTo(((ExerciseObject)another).getRank());
		} else {
			return super.compareTo(another);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Fields held by AppObject are compared by the superclass before the exercise fields.
		if (!super.equals(o)) return false;

		ExerciseObject that = (ExerciseObject) o;

		// other_names is not part of equality, so two exercises differing only in alternate names
		// are equal.
		if (average_rep_time != that.average_rep_time) return false;
		if (mechanics_type_id != that.mechanics_type_id) return false;
		if (met != that.met) return false;
		if (primary_muscle_group_id != that.primary_muscle_group_id)
			return false;
		if (rank != that.rank) return false;
		if (rating != that.rating) return false;
		if (scoring_difficulty != that.scoring_difficulty) return false;
		if (difficulty_level != null ? !difficulty_level
				.equals(that.difficulty_level)
				: that.difficulty_level != null)
			return false;
		if (muscle_groups != null ? !muscle_groups.equals(that.muscle_groups)
				: that.muscle_groups != null)
			return false;
		if (pace != null ? !pace.equals(that.pace) : that.pace != null)
			return false;
		if (steps != null ? !steps.equals(that.steps) : that.steps != null)
			return false;
		if (tips != null ? !tips.equals(that.tips) : that.tips != null)
			return false;
		if (types != null ? !types.equals(that.types) : that.types != null)
			return false;
		if (variations != null ? !variations.equals(that.variations)
				: that.variations != null)
			return false;
		if (youtube_url != null ? !youtube_url.equals(that.youtube_url)
				: that.youtube_url != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the raw rank, not getRank, and only fields that equals also compares, so equal
		// objects always hash alike.
		int result = rank;
		result = 31 * result + primary_muscle_group_id;
		result = 31 * result + rating;
		result = 31 * result
				+ (difficulty_level != null ? difficulty_level.hashCode() : 0);
		result = 31 * result
				+ (youtube_url != null ? youtube_url.hashCode() : 0);
		result = 31 * result + average_rep_time;
		result = 31 * result + (pace != null ? pace.hashCode() : 0);
		result = 31 * result + scoring_difficulty;
		result = 31 * result + met;
		result = 31 * result
				+ (int) (mechanics_type_id ^ (mechanics_type_id >>> 32));
		result = 31 * result
				+ (muscle_groups != null ? muscle_groups.hashCode() : 0);
		result = 31 * result + (types != null ? types.hashCode() : 0);
		result = 31 * result + (tips != null ? tips.hashCode() : 0);
		result = 31 * result + (steps != null ? steps.hashCode() : 0);
		result = 31 * result + (variations != null ? variations.hashCode() : 0);
		return result;
	}

	/* (non-Javadoc)
     * @see com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter.Filterable#filter(java.lang.String)
     */
	@Override
	public boolean filter(String query) {
		boolean bRet = false;
		// Case-insensitive substring match; the name is checked first and the other sources only
		// when it fails.
		if (getName().toLowerCase().contains(query.toLowerCase())) {
			bRet = true;
		} else {
			// Other names keep any spaces left by the comma split, so a leading space is part of
			// the text matched.
			String[] names = getOtherNamesArray();
			if (names != null) {
				for (String name: names) {
					if (name.toLowerCase().contains(query.toLowerCase())) {
						bRet = true;
						break;
					}
				}
			}
			if (!bRet) {
				// Null muscle-group entries are skipped; the loop stops at the first match.
				for (String name: getMuscleGroups()) {
					if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
						bRet = true;
						break;
					}
				}
			}
		}

		return bRet;
	}

	public List<String> getAllKeywords() {
		List<String> keywords = new ArrayList<String>();
		// Keywords come in order name, other names, muscle groups, each lowercased then passed
		// through deAccent; duplicates are kept.
		keywords.add(deAccent(getName().toLowerCase()));
		String[] names = getOtherNamesArray();
		if (names != null) {
			for (String name: names) {
				keywords.add(deAccent(name.toLowerCase()));
			}
		}
		
		for (String name: getMuscleGroups()) {
			// Null muscle-group entries are left out, matching how filter treats them.
			if (name != null) {
				keywords.add(deAccent(name.toLowerCase()));
			}				
		}
		return keywords;
	}
}
