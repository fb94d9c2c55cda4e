/*
 * Shows the footer under a workout's details: three tappable labels for the gym tag, the
 * tagged-user count and the mood. setupUI inflates the layout through PowerInflater, which binds
 * the @PIView fields that are otherwise never assigned, and then saves the users label's inflated
 * text. setUserWorkout rewrites all three labels from a UserWorkout. The private @PIMethod click
 * handlers are reached only through their annotation, since nothing here calls them, and each one
 * passes the tap on to the Responder.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateTextView;

public class WorkoutDetailsFooterView extends LinearLayout
	{
	@PIView
	private PressStateTextView		tagGym;
	@PIView
	private PressStateTextView		tagUsers;
	@PIView
	private PressStateTextView		mood;
	private Responder				mResponder;
	/**
	 * Holds whatever text the layout gave tagUsers, so setUserWorkout can restore it once a
	 * workout has no buddies.
	 */
	private CharSequence			mDefaultTagUsersText;

	public interface Responder
		{
		void onTagGym();

		void onTagUsers();

		void onMood();
		}

	public WorkoutDetailsFooterView( Context context )
		{
		super( context );
		setupUI( context );
		}

	public WorkoutDetailsFooterView( Context context, AttributeSet attrs )
		{
		super( context, attrs );
		setupUI( context );
		}

	public WorkoutDetailsFooterView( Context context, AttributeSet attrs, int defStyle )
		{
		super( context, attrs, defStyle );
		setupUI( context );
		}

	protected void setupUI( Context context )
		{
		PowerInflater.inflate( this, context, R.layout.view_workout_details_footer );
		// This must follow inflate, because tagUsers is only bound by that call.
		mDefaultTagUsersText = tagUsers.getText();
		}

	public void setResponder( Responder responder )
		{
		mResponder = responder;
		}

	public void setUserWorkout( UserWorkout userWorkout )
		{
		// With no buddies the users label goes back to its inflated default text.
		if ( userWorkout.getBuddys().size() > 0 )
			{
			// With 3 buddies this reads "3 Users Tagged"; %1s only sets a minimum width of one, so
			// the count prints unchanged.
			tagUsers.setText( String.format( "%1s Users Tagged", userWorkout.getBuddys().size() ) );
			}
		else
			{
			tagUsers.setText( mDefaultTagUsersText );
			}

		Gym gym = userWorkout.getGym();
		GymSearchObject gymSearch = null;

		// A gym id of 0 or less skips the database lookup, leaving gymSearch null.
		if ( userWorkout.getGymId() > 0 )
			{
			gymSearch = SingleDBManager.getSharedInstance().getObjectById( GymSearchObject.class, userWorkout.getGymId() );
			}

		// A cached GymSearchObject wins over the Gym's summary; with gym id 0 and a non-null gym
		// the summary shows, and with neither the tag_gym string shows.
		if ( gym != null && gymSearch == null )
			{
			tagGym.setText( gym.gymSummary() );
			}
		else if ( gymSearch != null )
			{
			tagGym.setText( gymSearch.getTerm() );
			}
		else
			{
			tagGym.setText( R.string.tag_gym );
			}

		String moodName = userWorkout.moodName();

		// A null or empty mood name falls back to the prompt text.
		if ( moodName != null && moodName.length() > 0 )
			{
			mood.setText( moodName );
			}
		else
			{
			mood.setText( "How Did You Feel" );
			}
		}

	@PIMethod
	private void onClickTagGym()
		{
		// Taps made before setResponder, or with a null responder, are dropped.
		if ( mResponder != null )
			{
			mResponder.onTagGym();
			}
		}

	@PIMethod
	private void onClickTagUsers()
		{
		if ( mResponder != null )
			{
			mResponder.onTagUsers();
			}
		}

	@PIMethod
	private void onClickMood()
		{
		if ( mResponder != null )
			{
			mResponder.onMood();
			}
		}
	}
