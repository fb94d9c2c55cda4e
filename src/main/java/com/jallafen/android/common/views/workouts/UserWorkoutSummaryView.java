/*
 * A standalone FrameLayout that shows one line of summary text for a logged workout. The
 * constructor inflates the layout and binds textLabelView. setUserWorkout stores the workout and
 * renders its workoutSummary(). Only a Context constructor exists, so the view is built in code
 * rather than inflated from XML, which needs a constructor that also takes an AttributeSet.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.UserWorkout;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

public class UserWorkoutSummaryView extends FrameLayout {
    private static final String TAG = UserWorkoutSummaryView.class.getSimpleName();

    //
    // Variables
    //

    private UserWorkout userWorkout;

    //
    // UI
    //

    @PIView
    private TypefacedTextView textLabelView;

    //
    // Setup
    //

    public UserWorkoutSummaryView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_summary);
    }

    @PIMethod
    private void setupTextLabelView(TextView textLabelView) {
    }

    //
    // Setters
    //

    public void setUserWorkout(UserWorkout userWorkout) {
        // The workout is stored before rendering. A null workout throws in updateUi.
        this.userWorkout = userWorkout;
        updateUi();
    }

    //
    // Update
    //

    private void updateUi() {
        textLabelView.setText(userWorkout.workoutSummary());
    }
}
