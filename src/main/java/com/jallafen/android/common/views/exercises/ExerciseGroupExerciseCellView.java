/*
 * Renders one exercise row from a data map. It shows the name, a "types / difficulty" description
 * and a thumbnail. It also shows either a caret (when "isBrowsing" is true) or a selection
 * checkbox. Taps on the item button send the action, type and value from the map's "tap" entry to
 * the selection delegate. Taps on the checkbox container flip the checkbox and send the values
 * from the "toggle" entry.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ExerciseGroupExerciseCellView extends ItemView {
	private static final String TAG = ExerciseGroupExerciseCellView.class.getSimpleName();

	@PIView
	private View checkboxWrapperView;
	@PIView
	private View caretImageView;
	@PIView
	private RatingBar ratingBarView;
	@PIView
	private TextView descriptionTextView;
	@PIView
	private StateImageView mainImageView;
	@PIView
	private TextView nameTextView;
	@PIView
	private CheckBox checkboxView;
	/**
	 * Taken from the "exercise" entry on each setData call and read by updateUi and updateImageUI.
	 */
	private Exercise exercise;
	

	public ExerciseGroupExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_exercise_group_exercise_cell);
	}

	/**
	 * Tints only when the progress drawable is a LayerDrawable that has both background and
	 * progress layers; otherwise the bar keeps its default look. SRC_ATOP keeps each star's shape
	 * and replaces its colour.
	 */
	@PIMethod
	private void setupRatingBarView(RatingBar ratingBarView) {
		if (ratingBarView.getProgressDrawable() != null && ratingBarView.getProgressDrawable() instanceof LayerDrawable) {
	  		LayerDrawable layers = ((LayerDrawable) ratingBarView.getProgressDrawable());
	  		Drawable backgroundDrawable = layers.findDrawableByLayerId(android.R.id.background);
	        Drawable progressDrawable = layers.findDrawableByLayerId(android.R.id.progress);
	        if (backgroundDrawable != null && progressDrawable != null) {
	  			int onColor = getResources().getColor(R.color.star_rating_on_color);
	  			int offColor = getResources().getColor(R.color.star_rating_off_color);
	  			
	  			backgroundDrawable.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
	  			progressDrawable.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
	        }
	    }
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
				// A missing data map or "tap" entry makes the click do nothing.
				if (data != null) {
					Map tap = (Map) data.get("tap");
					if (tap != null) {
						final String action = (String) tap.get("action");
						final String type = (String) tap.get("type");
						final String value = (String) tap.get("value");
						notifySelectionDelegate(action, type, value);
					}
				}
			}
		});
	}
	
	@PIMethod
	private void onClickCheckboxContainerView(PressStateFrameLayout view) {
		checkboxView.setChecked(!checkboxView.isChecked());
		Map toggle = (Map) data.get("toggle");
		final String action = (String) toggle.get("action");
		final String type = (String) toggle.get("type");
		final String value = (String) toggle.get("value");
		notifySelectionDelegate(action, type, value);

	}
	
	@Override
	public void setData(@SuppressWarnings("rawtypes") Map data) {
		super.setData(data);
		// The map must hold an Exercise under "exercise", since updateUi reads it without a null
		// check.
		exercise = (Exercise) data.get("exercise");
		updateUi();
	}
	
	private void updateUi() {
		// A null name shows as empty text; otherwise surrounding whitespace is trimmed.
		final String name = exercise.getName() == null ? "" : exercise.getName().trim();
		
		List<String> tokens = new ArrayList<String>();
		if (exercise.getTypes() != null) {
			tokens.addAll(exercise.getTypes());
		}
		
		if (exercise.getDifficultyLevel() != null) {
			tokens.add(exercise.getDifficultyLevel());
		}
		
		// For example, types ["Cardio", "Core"] with difficulty "Beginner" give "Cardio / Core /
		// Beginner". If both are absent, the result is an empty string.
		final String description = Joiner.on(" / ").join(tokens);
		nameTextView.setText(name);
		descriptionTextView.setText(description);
		// The star count follows the exercise rating, but the bar is then hidden.
		ratingBarView.setNumStars(exercise.getRating());
		ratingBarView.setVisibility(View.GONE);
		updateImageUI();
		
		if (data.get("isBrowsing") != null && (Boolean) data.get("isBrowsing")) {
			caretImageView.setVisibility(View.VISIBLE);
			checkboxWrapperView.setVisibility(View.GONE);
		} else {
			// In selection mode "isSelected" must be present, because setSelected passes it to
			// checkboxView.setChecked, which takes a primitive boolean.
			setSelected((Boolean) data.get("isSelected"));
		}
	}
	
	private void updateImageUI() {
		final String imageUrl = exercise.getThumbnail();
		// A null or empty thumbnail URL falls back to the bundled default image.
		if (StringUtils.stringNotNullOrEmpty(imageUrl)) {
			mainImageView.setImage(imageUrl);
		} else {
			mainImageView.setImage(R.drawable.default_image_sm);
		}
		
		 // The image is resized to the row's dimension resources. The default image serves as both
		 // placeholder and error image, so a failed load looks the same as a missing thumbnail.
		 mainImageView
       	 	.resize((int) getResources().getDimension(R.dimen.ex_item_image_width),
       			 (int) getResources().getDimension(R.dimen.ex_item_image_height))
       	 	.setPlaceHolder(R.drawable.default_image_sm)
       	 	.setError(R.drawable.default_image_sm)
       	 	.load();
	}
	
	public void setSelected(Boolean selected) {
		// Does nothing while browsing, so a caret row never shows a checkbox. Otherwise it swaps
		// the caret for the checkbox and sets its checked state.
		if (data.get("isBrowsing") == null || !(Boolean) data.get("isBrowsing")) {
			caretImageView.setVisibility(View.GONE);
			checkboxWrapperView.setVisibility(View.VISIBLE);
			checkboxView.setChecked(selected);
		}
	}
}
