/*
 * A list cell for one exercise inside a block of a plan workout. setData takes the block, the
 * block exercise and the exercise from the row map and redraws the name, summary and image, then
 * the block styling. Superset and circuit blocks get their own background and tag colors. The
 * first exercise of a block gets a heavy top separator when the workout has special blocks, and
 * shows the block's summary label when that summary is non-empty. A tap forwards the action, type
 * and value stored in the row's "tap" map to the selection delegate.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.EnumSet;
import java.util.Map;

public class PlanWorkoutBlockExerciseCellView extends ItemView
{
	private static final String TAG = "PlanWorkoutBlockExerciseCellView";

	@PIView
	private StateImageView mainImageView;

	@PIView
	private TextView nameTextView;
	@PIView
	private View fatTopSeparatorView;

	@PIView
	private TextView blockTitleLabelView;

	@PIView
	private TextView descriptionTextView;
	@PIView
	private ImageView caretView;

	private PlanWorkoutBlock planWorkoutBlock;
	private PlanWorkoutBlockExercise planWorkoutBlockExercise;
	private Exercise exercise;

	public PlanWorkoutBlockExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
	{
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context)
	{
		PowerInflater.inflate(this, context, R.layout.view_plan_workout_exercise_cell);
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
				// dig into data to see what's happening.
				Map<String, String> data = (Map) PlanWorkoutBlockExerciseCellView.this.data.get("tap");

				String action = data.get("action");
				String type = data.get("type");
				String value = data.get("value");

				// The strings are passed through unchanged, and a missing key arrives as null.
				notifySelectionDelegate(action, type, value);
			}
		});
	}

	@Override
	public void setData(Map data)
	{
		super.setData(data);

		// All three entries are required: the redraw below dereferences the block, the block
		// exercise and the exercise without null checks.
		planWorkoutBlock = (PlanWorkoutBlock) data.get("planWorkoutBlock");
		planWorkoutBlockExercise = (PlanWorkoutBlockExercise) data.get("planWorkoutBlockExercise");
		exercise = (Exercise) data.get("exercise");

		updateMainUi();
	}

	private void updateMainUi()
	{
		// Main

		nameTextView.setText(planWorkoutBlockExercise.getName());
		// exerciseSummary supplies the description text for the cell.
		descriptionTextView.setText(planWorkoutBlockExercise.exerciseSummary());

		// Image
		if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail()))
		{
			mainImageView.setImage(exercise.getThumbnail()).load();
		}
		else
		{
			// An image is set and loaded on both branches, so an empty or null thumbnail shows the
			// default image rather than whatever the view held before.
			mainImageView.setImage(R.drawable.default_image_sm).load();
		}

		// Block state
		updateBlockStateUi();
		// Block type colors are applied after the separator's visibility is decided. They only
		// change colors, so this order does not affect what is shown.
		updateBlockTypeUi();
		updateBlockLabelUi();
	}

	private void updateBlockStateUi()
	{
		// The separator is reset first, so it ends up GONE unless the condition below holds,
		// whatever an earlier setData left.
		fatTopSeparatorView.setVisibility(View.GONE);

		// do we show a top separator
		EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = planWorkoutBlock.blockStates(planWorkoutBlockExercise);
		// This flag is unboxed, so a row map without "planWorkoutHasSpecialBlocks" throws
		// NullPointerException.
		Boolean planWorkoutHasSpecialBlocks = (Boolean) data.get("planWorkoutHasSpecialBlocks");
		// For example, the first exercise of a block shows the separator only when the flag is
		// true; with the flag false it stays hidden.
		if (planWorkoutHasSpecialBlocks && states.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST))
		{
			fatTopSeparatorView.setVisibility(View.VISIBLE);
		}
	}

	private void updateBlockTypeUi()
	{
		// These are the defaults for any block type other than the two below: a white background
		// and a grey tag.
		String bgColor = "#FFFFFF";
		String tagColor = "#BBBBBB";

		// The matches are exact and case-sensitive, so "Superset" keeps the defaults, and a null
		// block type throws.
		if (planWorkoutBlock.getBlockType().equals("superset"))
		{
			bgColor = "#E9FAFD";
			tagColor = "#6ED0E4";
		}
		else if (planWorkoutBlock.getBlockType().equals("circuit"))
		{
			bgColor = "#F8FDE9";
			tagColor = "#95B537";
		}

		// The background colors the whole cell, while the separator and the block label share the
		// tag color.
		this.setBackgroundColor(Color.parseColor(bgColor));
		fatTopSeparatorView.setBackgroundColor(Color.parseColor(tagColor));
		blockTitleLabelView.setBackgroundColor(Color.parseColor(tagColor));
	}

	private void updateBlockLabelUi()
	{
		String label = planWorkoutBlock.blockSummary();

		// the label only shows on the first exercise of a block
		Boolean isFirst = planWorkoutBlock.blockStates(planWorkoutBlockExercise).contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);
		// For example, the second exercise of a circuit hides the label, and so does a first
		// exercise whose summary is empty. The text is set even when the label is hidden.
		blockTitleLabelView.setVisibility((isFirst && label.length() > 0 ? View.VISIBLE : View.GONE));
		blockTitleLabelView.setText(label);
	}
}
