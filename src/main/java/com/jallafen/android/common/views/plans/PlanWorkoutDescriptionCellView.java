/*
 * A cell that shows the plan's recommendations text followed by the workout's description. setData
 * stores the row map and redraws from its "workout" entry.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlanWorkoutDescriptionCellView extends ItemView
{
	private static final String TAG = "PlanWorkoutDescriptionCellView";

	@PIView
	private TextView descriptionTextView;

	public PlanWorkoutDescriptionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
	{
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context)
	{
		PowerInflater.inflate(this, context, R.layout.view_plan_workout_description_cell);
	}

	@Override
	public void setData(Map data)
	{
		super.setData(data);

		updateUi();
	}

	private void updateUi()
	{
		PlanWorkout mPlanWorkout = (PlanWorkout) data.get("workout");
		
		// The two newlines leave one blank line between the recommendations string and the
		// description. A null description is appended as the text "null", and a missing "workout"
		// entry throws NullPointerException.
		String workoutResctiption = getContext().getString(R.string.plan_recommendations) + "\n\n" + mPlanWorkout.getWorkoutDescription();
		descriptionTextView.setText(workoutResctiption);
	}
}
