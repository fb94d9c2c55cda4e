/*
 * A list cell that shows a scheduled workout's name and its plan's small image. setData pulls the
 * plan and the plan workout from the row map and redraws at once. Tapping the cell's button
 * reports a "view"/"workout" selection, whose value joins the plan id and the workout id.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class ScheduledWorkoutsWorkoutCellView extends ItemView {
    private static final String TAG = ScheduledWorkoutsWorkoutCellView.class.getSimpleName();

    //
    // Member Variables
    //

    private PlanWorkout planWorkout;
    private Plan workoutPlan;

    //
    // UI
    //

    @PIView
    private StateImageView mainImageView;

    @PIView
    private TextView nameTextView;


    //
    // Setup
    //

    public ScheduledWorkoutsWorkoutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_scheduled_workouts_workout_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value has the form planId:planWorkoutId, so plan 12 and workout 34 give
                // "12:34". Both fields come from the last setData call, so a click must not happen
                // before data is set.
                String value = workoutPlan.getPlanId() + ":" + planWorkout.getPlanWorkoutId();
                notifySelectionDelegate("view", "workout", value);
            }
        });
    }

    //
    // Getters
    //

    public PlanWorkout getWorkout() {
        return planWorkout;
    }

    //
    // Data
    //

    @Override
    public void setData(Map data) {
        super.setData(data);

        // Both keys must be present, because updateUi dereferences the plan and the workout right
        // away. The casts throw if the map holds other types.
        workoutPlan = (Plan) data.get("workoutPlan");
        planWorkout = (PlanWorkout) data.get("planWorkout");

        updateUi();
    }

    private void updateUi() {
        // The name is trimmed, so leading and trailing whitespace from the model never shows.
        nameTextView.setText(planWorkout.getName().trim());
        updateImageUI();
    }

    /**
     * The image comes from the plan rather than the workout. It is resized to a square whose side
     * is the ex_item_image_width dimension truncated to whole pixels.
     */
    private void updateImageUI() {
        //TODO: Workout does not have images.. plan does.
        String imageUrl = workoutPlan.getSmallPlanImage();

        mainImageView.setImage(imageUrl);
        int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(size, size).load();
    }
}
