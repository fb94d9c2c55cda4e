/*
 * Lists one exercise's workout history as expandable day groups, with a summary view for each
 * performed entry. setUserWorkoutObject, called from the constructor, loads the history for the
 * exercise id, converts each entry into a form, totals their points into mPoints, and groups the
 * forms that have a block exercise under their workout's date. Group headers read Today, Yesterday
 * or a weekday name, followed by a formatted date and a caret that shows expansion.
 */
package com.jallafen.android.common.adapters.exercise;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.workouts.WorkoutSummaryChildView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExerciseHistoryExpandableAdapter extends PowerExpandableCollectionViewAdapter<LinkedHashMap<DateTime, List<UserWorkoutExerciseForm>>, List<UserWorkoutExerciseForm>, DateTime, UserWorkoutExerciseForm, TypefacedTextView, WorkoutSummaryChildView> {

    /**
     * Sum of total points across every history entry of the last load, including entries left out
     * of the groups because they have no block exercise.
     */
    int mPoints = 0;

    public ExerciseHistoryExpandableAdapter(String exId) {
        super(TypefacedTextView.class, WorkoutSummaryChildView.class);
        setUserWorkoutObject(exId);
    }

    @Override
    public void setGroupViewData(int position, TypefacedTextView textView, DateTime dateTime, boolean expanded) {
        String title = "";

        if (DateUtils.isCurrentDay(dateTime)) {
            title += "Today";
        } else if (DateUtils.isYesterday(dateTime)) {
            title += "Yesterday";
        } else {
            title += StringUtils.capitalizeFirstLetter(DateUtils.getFullDayString(dateTime.getDayOfWeek()));
        }
        // The date formatter takes seconds, so the DateTime's milliseconds are divided by 1000.
        title += " - " + DateUtils.getBirthday(dateTime.getMillis() / 1000);

        textView.setText(title);
        textView.setTextSize(16);

        int dp10 = DeviceInfo.dip(10, Application.getInstance());
        textView.setPadding(dp10, dp10 / 2, dp10, dp10 / 2);
        textView.setBackgroundColor(Application.getColorForResource(R.color.separator_color));
        textView.setTextColor(Application.getColorForResource(R.color.black));

        Drawable image;
        if (expanded) {
            image = textView.getResources().getDrawable(R.drawable.caret_up_mask);
        } else {
            image = textView.getResources().getDrawable(R.drawable.caret_down_mask);
        }
        // The caret is tinted with the accessory color; SRC_ATOP keeps the drawable's own shape.
        image.setColorFilter(textView.getResources().getColor(R.color.accessory_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setChildViewData(int groupPosition, int childPosition, WorkoutSummaryChildView view, UserWorkoutExerciseForm data, boolean isLastChild) {
        // Always passes false for isLastChild, so every child is drawn as a non-last row.
        super.setChildViewData(groupPosition, childPosition, view, data, false);
    }

    public void setUserWorkoutObject(String exId) {
        List<UserWorkoutExerciseObject> userWorkoutExerciseObjects = UserWorkoutExerciseManager.getSharedInstance().getWorkoutHistory(exId);

        // LinkedHashMap keeps groups in the order their first entry appears in the history list.
        LinkedHashMap<DateTime, List<UserWorkoutExerciseForm>> mMap = new LinkedHashMap<>();
        mPoints = 0;
        for (UserWorkoutExerciseObject userWorkoutExerciseObject : userWorkoutExerciseObjects) {
            UserWorkoutExerciseForm form = new UserWorkoutExerciseForm();
            form.fillFormWithUserWorkoutExerciseObject(userWorkoutExerciseObject, true);

            mPoints += form.getTotalPoints();

            if (form.getUserWorkoutBlockExercise() != null) {
                // workout_date is in seconds; multiplying by 1000 gives the epoch milliseconds
                // DateTime expects, placed in the device's default zone.
                long workoutDate = UserWorkoutManager.getSharedInstance().getObjectById(userWorkoutExerciseObject.getWorkout_id()).getWorkout_date();
                DateTime dateTime = new DateTime(workoutDate * 1000, DateTimeZone.getDefault());

                List<UserWorkoutExerciseForm> list;
                // Keys are exact instants, not calendar days, so two workouts on the same day at
                // different times form separate groups.
                if (mMap.containsKey(dateTime)) {
                    list = mMap.get(dateTime);
                } else {
                    list = new ArrayList<>();
                }
                list.add(form);
                mMap.put(dateTime, list);
            }
        }

        // Replaces the whole map and refreshes, so loading another id discards the old groups.
        setMap(mMap);
        notifyDataSetChanged();
    }

    public int getPoints() {
        return mPoints;
    }
}
