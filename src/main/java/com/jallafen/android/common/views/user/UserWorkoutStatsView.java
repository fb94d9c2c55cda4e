/*
 * Shows a strip of workout totals (time, weight, distance, calories and points) with a tinted icon
 * above each value. Every constructor calls setupUI before returning, and setupUI inflates the
 * layout and then uses logPoints straight away. All data setters therefore depend on that
 * inflation having run. Each public stats setter (form object, workout model, list of workout
 * objects) reduces its input to five numbers and funnels them into the private setStats, which
 * formats them through DateUtils and UnitsWrapper. The blur overlay follows the login state in
 * UserInfoCache, and refresh re-applies it.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.BlurView;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.List;

public class UserWorkoutStatsView extends FrameLayout {

    @PIView
    private BlurView blurView;

    @PIView
    private TypefacedTextView logTimer;

    @PIView
    private TypefacedTextView logWeight;

    @PIView
    private TypefacedTextView logDistance;

    @PIView
    private TypefacedTextView logCalories;

    @PIView
    private TypefacedTextView logPoints;

    public UserWorkoutStatsView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_stats);

        // Hide points
        logPoints.setVisibility(GONE);
    }

    /**
     * The mask drawable is tinted with SRC_ATOP, so only its opaque pixels take the light stats
     * color. It is placed as the top compound drawable, which puts the icon above the text. The
     * four setup methods below repeat this pattern with their own masks.
     */
    @PIMethod
    private void setupLogTimer(TextView logTimer) {
        Drawable d = getResources().getDrawable(R.drawable.stat_time_mask);
        d.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logTimer.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    @PIMethod
    private void setupLogWeight(TextView logWeight) {
        Drawable d = getResources().getDrawable(R.drawable.stat_lbs_mask);
        d.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logWeight.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    @PIMethod
    private void setupLogDistance(TextView logDistance) {
        Drawable d = getResources().getDrawable(R.drawable.stat_miles_mask);
        d.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logDistance.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    @PIMethod
    private void setupLogCalories(TextView logCalories) {
        Drawable d = getResources().getDrawable(R.drawable.stat_cals_mask);
        d.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logCalories.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    @PIMethod
    private void setupLogPoints(TextView logPoints) {
        Drawable d = getResources().getDrawable(R.drawable.stat_points_mask);
        d.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logPoints.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    /**
     * Logged-out users get an enabled blur at 0.25 alpha, and logged-in users get no blur at full
     * alpha. Both branches set the alpha explicitly, so calling this again after the login state
     * flips always overwrites the previous look.
     */
    @PIMethod
    private void setupBlurView(BlurView blurView) {
        blurView.setBlurEnabled(!UserInfoCache.isLoggedIn());
        if (!UserInfoCache.isLoggedIn()){
            blurView.setAlpha(0.25f);
        }
        else{
            blurView.setAlpha(1.0f);
        }
    }

    /**
     * Expects milliseconds and formats them as minutes and seconds. Only the timer text changes;
     * the other values stay as they were.
     */
    public void setTime(long timeInMs) {
        logTimer.setText(DateUtils.getMinuteSecondDisplay(timeInMs));
    }

    /**
     * The total workout time is divided by 1000 with integer division, so 90500 becomes 90. The
     * other two overloads pass their time through without scaling.
     */
    public void setStatsObject(UserWorkoutFormObject mWorkoutForm) {
        setStats(mWorkoutForm.getTotalWorkoutTime()/1000L,
                mWorkoutForm.getWeight(),
                mWorkoutForm.getDistance(),
                mWorkoutForm.getCalories(),
                mWorkoutForm.getPoints());
    }

    /**
     * Each boxed total is turned into a long with longValue(), so any fractional part is dropped
     * before setStats widens weight and distance back to double. For example, 12.7 would become
     * 12.0.
     */
    public void setStats(UserWorkout userWorkout) {
        setStats(userWorkout.getTotalTime().longValue(),
                userWorkout.getTotalWeight().longValue(),
                userWorkout.getTotalDistance().longValue(),
                userWorkout.getTotalCalories().longValue(),
                userWorkout.getTotalPoints().longValue());
    }

    /**
     * A null list leaves the current text unchanged, while an empty list shows zeros for every
     * stat. Totals are plain sums: two workouts with distance 3 and 4 display 7. Calories and
     * points are summed in ints and then widened to long by the call.
     */
    public void setStatsObject(List<UserWorkoutObject> userWorkoutObjects) {
        if (userWorkoutObjects != null) {
            long totalDistance = 0;
            long totalWeight = 0;
            long totalWorkoutTime = 0;
            int totalWorkoutCalories = 0;
            int totalWorkoutPoints = 0;

            for (UserWorkoutObject userWorkoutObject : userWorkoutObjects) {
                totalDistance += userWorkoutObject.getTotal_distance();
                totalWeight += userWorkoutObject.getTotal_weight();
                totalWorkoutTime += userWorkoutObject.getTotal_workout_time();
                totalWorkoutCalories += userWorkoutObject.getTotal_calories();
                totalWorkoutPoints += userWorkoutObject.getTotal_points();
            }

            setStats(totalWorkoutTime, totalWeight, totalDistance, totalWorkoutCalories, totalWorkoutPoints);
        }
    }

    public interface UserStatsChangedListener {
        public void userStatsChanged(List<UserWorkoutObject> userWorkoutObjectList);
    }

    /**
     * Weight and distance go through UnitsWrapper's resolved-unit formatters. Calories are grouped
     * by getThousands and get a " cals" suffix, so 1500 would appear as that grouped value
     * followed by " cals". The points text is written even though setupUI hides that view.
     */
    private void setStats(long totalWorkoutTime, double totalWeight, double totalDistance, long totalWorkoutCalories, long totalWorkoutPoints) {
        logTimer.setText(DateUtils.getMinuteSecondDisplay(totalWorkoutTime));
        logWeight.setText(UnitsWrapper.getResolvedWeightString(totalWeight));

        // TODO: Create point views
        logPoints.setText(UnitsWrapper.getPointsString(totalWorkoutPoints, false));
        logDistance.setText(UnitsWrapper.getResolvedDistanceString(totalDistance, false));
        logCalories.setText(UnitsWrapper.getThousands(Long.valueOf(totalWorkoutCalories)) + " cals");
    }

    /**
     * Re-runs only the blur setup, so call this after the login state changes. Stats text is not
     * touched.
     */
    public void refresh() {
        setupBlurView(blurView);
    }
}
