/*
 * Shows one exercise as a summary row in an expandable list, filled through setChildViewData. It
 * shows a thumbnail, a list of per-set rows built into repsContainer, total reps and points, notes
 * and calories. When the row is expanded, the calories become an editable field. The text watcher
 * shares mForm with setChildViewData, so each edit writes into whichever form the row currently
 * displays and then notifies the registered form-changed listener.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.interfaces.OnUserWorkoutExerciseFormChangedListener;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.setter.IPowerChildViewSetter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.List;

public class WorkoutSummaryChildView extends RelativeLayout implements IPowerChildViewSetter<UserWorkoutExerciseForm>
	{
	@PIView( id = R.id.summaryImage )
	private StateImageView									imageView;
	@PIView
	private TypefacedTextView								caloriesBurned;
	@PIView
	private ImageView										prStar;
	@PIView
	private TypefacedTextView								totalReps;
	@PIView
	private TypefacedTextView								summaryNotes;
	@PIView
	private TypefacedTextView								totalPoints;
	@PIView
	private LinearLayout									repsContainer;
	@PIView
	private DSEditText										caloriesInput;
	private UserWorkoutExerciseForm							mForm;
	private OnUserWorkoutExerciseFormChangedListener		mOnUserWorkoutExerciseFormChangedListener;
	/**
	 * Typing "120" calls setCalories(120) and then notifies the listener. An empty field or text
	 * such as "12a" throws NumberFormatException, which leaves the form unchanged and sends no
	 * notification.
	 */
	private SimpleTextWatcher								mWatcher		= new SimpleTextWatcher()
																			{
																				@Override
																				public void onTextChanged( String string )
																					{
																					try
																						{
																						mForm.setCalories( Integer.valueOf( string ) );
																						if ( mOnUserWorkoutExerciseFormChangedListener != null )
																							{
																							mOnUserWorkoutExerciseFormChangedListener.onUserWorkoutExerciseFormChanged( mForm );
																							}
																						}
																					catch ( NumberFormatException e )
																						{
																						// non-numeric input is ignored
																						}
																					}
																			};

	public WorkoutSummaryChildView( Context context )
		{
		super( context );
		setupUI( context );
		}

	public WorkoutSummaryChildView( Context context, AttributeSet attrs )
		{
		super( context, attrs );
		setupUI( context );
		}

	public WorkoutSummaryChildView( Context context, AttributeSet attrs, int defStyle )
		{
		super( context, attrs, defStyle );
		setupUI( context );
		}

	protected void setupUI( Context context )
		{
		// In the layout editor's preview nothing is inflated and no watcher is attached, so the
		// bound fields stay null there.
		if ( !isInEditMode() )
			{
			PowerInflater.inflate( this, context, R.layout.view_workout_summary_child );
			caloriesInput.setSimpleTextWatcher( mWatcher );
			}
		}

	@PIMethod
	private void setupContentArea( RelativeLayout contentArea )
		{
		// Converts 10 dp to pixels for this screen and pads left, right and bottom, leaving the
		// top at zero.
		int dip10 = DeviceInfo.dip( 10, contentArea.getContext() );
		contentArea.setPadding( dip10, 0, dip10, dip10 );
		}

	public void setValueChangedListener( OnUserWorkoutExerciseFormChangedListener onUserWorkoutExerciseFormChangedListener )
		{
		mOnUserWorkoutExerciseFormChangedListener = onUserWorkoutExerciseFormChangedListener;
		}

	@PIMethod
	private void setupCaloriesInput( DSEditText calories )
		{
		calories.setLabel( Application.getResourceString( R.string.calories ) );
		calories.setHint( Application.getResourceString( R.string.calories ) );
		// The 5-character cap keeps the entry at 99999 or less, so Integer.valueOf in the watcher
		// cannot overflow.
		calories.getInputEditText().setFilters( new InputFilter[] { new InputFilter.LengthFilter( 5 ) } );
		}

	@Override
	public void setChildViewData( UserWorkoutExerciseForm data, boolean expanded )
		{
		// Assigned first so the shared calorie watcher targets this row's form from here on.
		mForm = data;
		// Rows are rebound with new data, so the set views from the previous bind must be removed
		// or they pile up.
		repsContainer.removeAllViews();

		if ( data.getUserWorkoutBlockExercise() != null )
			{
			List<UserWorkoutExerciseSetObject> setObjects = data.getUserWorkoutBlockExercise().workoutExerciseSetObjects();

			if ( setObjects != null )
				{
				// The last-row flag and the dividers are worked out from getSetForms' size. With
				// three set forms, rows 0 and 1 are followed by a divider and row 2 is flagged as
				// last.
				int count = 0;
				for ( UserWorkoutExerciseSetObject setObject : setObjects )
					{
					WorkoutSummarySetView summarySetView = new WorkoutSummarySetView( getContext() );
					summarySetView.setData( setObject.isPr(), setObject.isSr(),
							UnitsWrapper.getPointsString( setObject.getTotal_points(), true ), setObject.setSummary(),
							( count == data.getSetForms().size() - 1 ) );
					repsContainer.addView( summarySetView );
					if ( count < data.getSetForms().size() - 1 )
						{
						repsContainer.addView( getDivider() );
						}
					count++;
					}
				}
			}

		if ( data.getExerciseId() != null )
			{
			// If the exercise is not in the cache, the image view is left untouched from any
			// earlier bind.
			Exercise exercise = Exercise.getCachedExercise( new Long( data.getExerciseId() ) );
			if ( exercise != null )
				{
				imageView.setImage( exercise.getThumbnail() )
						.resize( (int)getResources().getDimension( R.dimen.workout_summary_image_width ),
								(int)getResources().getDimension( R.dimen.workout_summary_image_height ) ).setPlaceHolder( R.color.black )
						.load();
				}
			}

		// The block exercise's own summary is preferred, and the form's summary is used only when
		// there is no block exercise.
		if ( data.getUserWorkoutBlockExercise() != null )
			{
			totalReps.setText( data.getUserWorkoutBlockExercise().exerciseSummary() );
			}
		else
			{
			totalReps.setText( data.exerciseSummary() );
			}

		totalPoints.setText( UnitsWrapper.getPointsString( data.getTotalPoints(), true ) );
		summaryNotes.setText( data.getNotes() );
		// A total of 250 shows as "250 Cals".
		caloriesBurned.setText( data.getTotalCalories() + " Cals" );

		// The label and the input get opposite conditions from expanded, so the read-only and
		// editable calories swap with the expanded state.
		ViewUtils.setViewVisibilityWithCondition( !expanded, caloriesBurned );
		ViewUtils.setViewVisibilityWithCondition( expanded, caloriesInput );
		// The hint is cleared after the text is filled, which replaces the calories hint set in
		// setupCaloriesInput.
		caloriesInput.setInputText( "" + data.getTotalCalories() );
		caloriesInput.setHint( "" );
		}

	private View getDivider()
		{
		// Makes a full-width divider 1 dp tall. It uses LinearLayout params because it is added to
		// repsContainer, a LinearLayout.
		View divider = new View( getContext() );
		divider.setBackgroundResource( R.drawable.btn_reps_toggle_divider );
		divider.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, DeviceInfo.dip( 1, getContext() ) ) );
		return divider;
		}
	}
