/*
 * Pages through days for an endless pager, backed by a linked list of dates. The list starts as
 * thirteen consecutive days centred on a chosen day and grows by one day at either end as the user
 * swipes past it. setCurrentDay rebuilds the list and records its first, centre and last day, and
 * getStartingIndex finds the centre so the pager can open on it. Each page gets a new
 * WorkoutDayAdapter for its date, and clicks on those pages come back here to be routed to the
 * WorkoutResponder.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.LoadingDayView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessAdapterUtils;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.poweradapter.pager.PowerPagerAdapter;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class EndlessDayAdapter extends PowerPagerAdapter<LinkedList<DateTime>, DateTime, LoadingDayView> 
							   implements EndlessAdapter, AdapterView.OnItemClickListener {
	
	private int mMonth;
	private EndlessViewPager mViewPager;
	/**
	 * Millis of the first and last days as built by setCurrentDay; handleNewPage does not update
	 * them when the list grows.
	 */
	private long mStartTime, mEndTime;
	private DateTime mStartDay;
	private UserWorkoutStatsView.UserStatsChangedListener mListener;
	private WorkoutResponder mResponder;
	private double mIndicatorWidth;
	
	public static interface WorkoutResponder {
		void onWorkoutClick(UserWorkoutObject obj, DateTime workoutDate);
		void onNoWorkoutClick(String group, DateTime workoutDate);
	}
	
	public EndlessDayAdapter(EndlessViewPager pager, UserWorkoutStatsView.UserStatsChangedListener l, DateTime startDay) {
		super(LoadingDayView.class);
		mListener = l;
		mObjects = new LinkedList<DateTime>();
		setViewPager(pager);
		setCurrentDay(startDay);
		
		WindowManager wm = (WindowManager) pager.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		mIndicatorWidth = metrics.widthPixels;
	}
	
	public void setWorkoutResponder(WorkoutResponder r) {
		mResponder = r;
	}
	
	public void setCurrentDay(DateTime day) {
		if (day == null) {
			day = DateUtils.getLenientDay();
		}
		mObjects.clear();
		mMonth = day.getMonthOfYear();
		int currentDay = day.getDayOfMonth();
		// Offsets run from -6 to +6 around the given day, so March 10 gives March 4 through March
		// 16 with March 10 at index 6. plusDays carries the range across month ends.
		for (int i=currentDay-6; i<currentDay+7; i++) {
			DateTime df = day.plusDays(i - currentDay); 
			if (i == currentDay - 6) {
				mStartTime = df.toDateTime().getMillis();
			}
			else if (i == currentDay + 6) {
				mEndTime = df.toDateTime().getMillis();
			}
			else if (i == currentDay) {
				mStartDay = df;
			}
			mObjects.add(df);
		}
		notifyDataSetChanged();
	}
	
	public void setViewPager(EndlessViewPager pager) {
		mViewPager = pager;
	}
	
	@Override
	public int getStartingIndex() {
		// Matches on day of year only, searching forward from the middle and then backward. In the
		// 13-entry list the centre day sits at index 6 = size/2, so the first step finds it.
		for (int i=mObjects.size()/2; i<mObjects.size(); i++) {
			DateTime time = mObjects.get(i);
			if (time.getDayOfYear() == mStartDay.getDayOfYear()) {
				return i;
			}
		} 
		for (int i=mObjects.size()/2-1; i>0; i--) {
			DateTime time = mObjects.get(i);
			if (time.getDayOfYear() == mStartDay.getDayOfYear()) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getRealCount() {
		return mObjects.size();
	}
	
	@Override
	public LoadingDayView instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, EndlessAdapterUtils.getPosition(position, mViewPager, this));
	}

	@Override
	public int handleNewPage(int position) {
		// Past the end, this appends the day after the last entry and returns its new index.
		// Before the start, it prepends the day before the first entry, which moves every existing
		// index up by one, and returns 0.
		if (position >= mObjects.size()) {
			DateTime last = mObjects.get(mObjects.size()-1);
			DateTime newVal = last.plusDays(1);
			mObjects.add(mObjects.size(), newVal);
			position = mObjects.size()-1;
		}
		else if (position < 0) {
			DateTime first = mObjects.get(0);
			DateTime newVal = first.minusDays(1);
			mObjects.add(0, newVal);
			position = 0;
		}
		return position;
	}
	
	@Override
	protected void setViewData(LoadingDayView view, int position) {
		WorkoutDayAdapter adapter = new WorkoutDayAdapter(mObjects.get(position), mListener);
		adapter.setOnItemClickListener(this);
		view.setAdapter(adapter); 
		view.setOnItemClickListener(this);
	}
	
	public DateTime getStartDay() {
		return mStartDay;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	public long getEndTime() {
		return mEndTime;
	}

	/**
	 * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a
	 * rebuilt list shows at once.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof GroupCell) {
			if (mResponder != null) {
				GroupCell cell = (GroupCell) view;
				// A positive plan id or a positive workout date counts as an existing workout;
				// otherwise the cell's text is passed as the group.
				if (cell.getUserWorkout().getWorkout_plan_id() > 0 || cell.getUserWorkout().getWorkout_date() > 0) {
					mResponder.onWorkoutClick(cell.getUserWorkout(), cell.getDate());
				}
				else {
					mResponder.onNoWorkoutClick(cell.getText(), cell.getDate());
				}
			}
		}
	}
	
	public EndlessViewPager getViewPager() {
		return mViewPager;
	}
	
	@Override
	public DateTime getItem(int position) {
		// Positions are relative to the starting day: 0 gives the centre day and -1 the day before
		// it.
		position += getStartingIndex();
		return super.getItem(position);
	}
}
