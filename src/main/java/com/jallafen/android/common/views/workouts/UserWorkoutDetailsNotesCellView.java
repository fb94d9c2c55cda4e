/*
 * A row that shows a logged workout's free-text notes. setData reads the workout from the row map
 * under "userWorkout" and writes its notes into the single label.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutDetailsNotesCellView extends ItemView {
    private static final String TAG = UserWorkoutDetailsNotesCellView.class.getSimpleName();

    //
    // Variables
    //

    private UserWorkout userWorkout;

    //
    // UI
    //

    @PIView
    private TextView descriptionLabelView;

    //
    // Setup
    //

    public UserWorkoutDetailsNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_notes_cell);
    }

    //
    // Set data
    //

    @Override
    public void setData(Map data) {
        super.setData(data);

        // The key must hold a UserWorkout, because updateMainUi dereferences it at once.
        userWorkout = (UserWorkout) data.get("userWorkout");
        updateMainUi();
    }

    //
    // Update
    //

    private void updateMainUi() {
        // The notes are shown as-is with no fallback text, so null or empty notes leave the label
        // blank.
        descriptionLabelView.setText(userWorkout.getNotes());
    }
}
