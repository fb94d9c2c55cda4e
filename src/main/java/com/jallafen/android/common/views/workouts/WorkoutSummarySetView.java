/*
 * Shows one set inside an exercise summary: the set's reps text, a points text, a record star and
 * a bottom divider. WorkoutSummaryChildView creates one row per set and calls setData once with
 * the set's record flags, formatted points, set summary and a last-row flag. The last-row flag
 * hides the bottom divider so that the final row ends the list cleanly.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;

public class WorkoutSummarySetView extends RelativeLayout
	{
	@PIView
	private View				bottomDivider;
	@PIView( id = R.id.summarySetPoints )
	private TypefacedTextView	points;
	@PIView
	private ImageView			prStar;
	@PIView( id = R.id.summarySetReps )
	private TypefacedTextView	reps;

	public WorkoutSummarySetView( Context context )
		{
		super( context );
		setupUI( context );
		}

	public WorkoutSummarySetView( Context context, AttributeSet attrs )
		{
		super( context, attrs );
		setupUI( context );
		}

	public WorkoutSummarySetView( Context context, AttributeSet attrs, int defStyle )
		{
		super( context, attrs, defStyle );
		setupUI( context );
		}

	protected void setupUI( Context context )
		{
		PowerInflater.inflate( this, context, R.layout.view_workout_summary_set );
		}

	@PIMethod
	private void setupContentArea( LinearLayout contentArea )
		{
		int dip10 = DeviceInfo.dip( 10, contentArea.getContext() );
		// Adds 10 dp of padding above and below, with no horizontal padding.
		contentArea.setPadding( 0, dip10, 0, dip10 );
		}

	@PIMethod
	private void setupPrStar( ImageView star )
		{
		// Gives the star the personal-record tint at inflation; setData may tint it again.
		star.setColorFilter( getResources().getColor( R.color.star_record_personal_color ) );
		}

	public void setData( boolean isPR, boolean isSR, String pointsString, String setSummary, boolean isLastSet )
		{
		points.setText( pointsString );
		reps.setText( setSummary );

		points.setVisibility( View.VISIBLE );
		prStar.setVisibility( View.VISIBLE );

		// A site record takes precedence, so a set flagged as both a site and a personal record
		// gets the site color.
		if ( isSR )
			{
			prStar.setColorFilter( getResources().getColor( R.color.star_record_site_color ) );
			}
		else if ( isPR )
			{
			prStar.setColorFilter( getResources().getColor( R.color.star_record_personal_color ) );
			}
		else
			{
			prStar.setVisibility( View.INVISIBLE );
			}

		// points and stars are always hidden
		points.setVisibility( View.INVISIBLE );
		prStar.setVisibility( View.INVISIBLE );

		// Every row except the last shows its bottom divider.
		ViewUtils.setViewVisibilityWithCondition( !isLastSet, bottomDivider );
		}
	}
