/*
 * A list cell that shows one workout-type choice as a title, a subtitle and an optional caret, and
 * reports taps to the selection delegate. setupUI inflates the layout with PowerInflater, for
 * which the @PIView fields and @PIMethod setups are marked. setData stores the row map and redraws
 * from its "title", "subtitle" and "showArrow" entries. A tap sends the row's "id" choice as text,
 * with the fixed action "view" and type "type".
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogWorkoutTypesTypeCellView extends ItemView
{

	private static final String TAG = "PlansPlanCellView";

	/**
	 * The row map holds one of these constants under "id". The click handler turns it into text by
	 * string concatenation, so the delegate receives the constant's name, for example
	 * "FavoriteWorkout".
	 */
	public static enum WorkoutTypeChoice
	{
		ScheduledWorkout, CustomWorkout, CurrentPlanWorkout, FavoriteWorkout, RecentWorkout
	}

	@PIView
	private TextView nameTextView;
	@PIView
	private TextView descriptionTextView;
	@PIView
	private ImageView caretView;
	

	public LogWorkoutTypesTypeCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
	{
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context)
	{
		PowerInflater.inflate(this, context, R.layout.view_log_workout_types_type_cell);
	}

	@PIMethod
	private void setupCaretView(ImageView caretView)
	{
		caretView.setColorFilter(getResources().getColor(R.color.accessory_color));
	}

	@PIMethod
	private void setupItemButtonView(Button buttonView)
	{
		buttonView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cast throws ClassCastException if "id" holds anything other than a
				// WorkoutTypeChoice. A missing entry is null and reaches the delegate as the text
				// "null".
				WorkoutTypeChoice choiceId = (WorkoutTypeChoice) data.get("id");
				notifySelectionDelegate("view", "type", "" + choiceId);
			}
		});
	}

	@Override
	public void setData(Map data)
	{
		super.setData(data);
		updateUi();
	}

	@SuppressWarnings("unchecked")
	private void updateUi()
	{
		String title = (String) data.get("title");
		String subtitle = (String) data.get("subtitle");
		Boolean showArrow = (Boolean) data.get("showArrow");


		nameTextView.setText(title);
		descriptionTextView.setText(subtitle);
		
		// showArrow is unboxed here, so a row map without "showArrow" throws NullPointerException.
		// GONE, unlike INVISIBLE, also gives up the caret's space in the layout.
		if(showArrow) {
			caretView.setVisibility(View.VISIBLE);
		} else {
			caretView.setVisibility(View.GONE);
		}
	}

}
