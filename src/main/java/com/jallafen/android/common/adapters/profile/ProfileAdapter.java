/*
 * Builds the rows of a user profile: a workout plan row and, when the cached settings list an
 * "activity" tab, an activity row. refresh stores the shown user, fills the plan row from the
 * first plan and posts the new list to the handler, so the swap and redraw run on the handler's
 * thread. Cell clicks come back through onClick, which finds the clicked item's position and
 * passes it to the registered listener.
 */
package com.jallafen.android.common.adapters.profile;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.Settings;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.ProfileItemObject;
import com.jallafen.android.common.views.ProfileItemCell;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends PowerObjectViewAdapter<ArrayList<ProfileItemObject>, ProfileItemObject, ProfileItemCell> implements View.OnClickListener {

	public interface OnClickListener {
		public void onClick(int position, ProfileItemCell view);
	}

	/**
	 * Bound to the looper of the thread that constructs the adapter; every list update from
	 * refresh is posted here.
	 */
	private Handler mHandler = new Handler();
	private OnClickListener mOnClickListener;
	private User user;

	public ProfileAdapter() {
		super(ProfileItemCell.class);
	}

	@Override
	public void onClick(View v) {
		ProfileItemCell cell = (ProfileItemCell) v;
		int position = getItemPosition(cell.getProfileItem());
		if(mOnClickListener != null)
			mOnClickListener.onClick(position, (ProfileItemCell)v);
	}


	public void refresh(User user, List<Plan> plans) {
		this.user = user;
		ArrayList<ProfileItemObject> data = new ArrayList<ProfileItemObject>();

		final Context context = Application.getInstance();

		ProfileItemObject workoutPlan = new ProfileItemObject(context.getString(R.string.workout_plan), "", "");
		// The app user always sees their own first plan. Another user's plan is shown only when
		// their profile isn't private; otherwise the row reads "No workout plan".
		if (isShowingAppUser()) {
			if (plans != null && plans.size() > 0) {
				Plan plan = plans.get(0);
				workoutPlan.setImageURL(plan.getLargePlanImage());
				workoutPlan.setSubtitle(plan.getName());
			} else {
				workoutPlan.setImageURL(null);
				workoutPlan.setSubtitle(context.getString(R.string.workout_plan_subtitle));
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		} else {
			if (!user.isPrivate() && plans != null && plans.size() > 0) {
				Plan plan = plans.get(0);
				workoutPlan.setImageURL(plan.getLargePlanImage());
				workoutPlan.setSubtitle(plan.getName());
			} else {
				workoutPlan.setImageURL(null);
				workoutPlan.setSubtitle("No workout plan");
			}
		}

		data.add(workoutPlan);

		Settings settings = Settings.cachedSettings();
		if (settings != null && settings.getTabs().contains("activity")) {
			ProfileItemObject activity = new ProfileItemObject("Activity", "Browse", "");
			activity.setImageResource(R.drawable.profile_activity);
			data.add(activity);
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The list is replaced inside the posted runnable, so the rows built above reach
				// the adapter only when the handler runs it.
				setObjects(data);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void setViewData(ProfileItemCell view, int position) {
		view.setProfileItem(mObjects.get(position));
		view.setOnClickListener(this);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	/**
	 * Compares the logged-in user's id with the id of the user given to the latest refresh, so
	 * refresh must run before this.
	 */
	public Boolean isShowingAppUser(){
		Long currentUserId = User.currentUser().getUserId();
		Long thisUserId = user.getUserId();

		return thisUserId.equals(currentUserId);
	}
}
