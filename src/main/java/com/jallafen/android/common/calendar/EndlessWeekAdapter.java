/*
 * Pages through weeks for an endless pager by handing dates, view reuse, selection and cell clicks
 * to a CalendarState in week mode. The state's data-set observer calls notifyDataSetChanged here,
 * and each page is a WeekView filled with the week for its offset and the selected day.
 */
package com.jallafen.android.common.calendar;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.util.FZLog;

import org.joda.time.DateTime;

public class EndlessWeekAdapter extends PagerAdapter 
								implements EndlessAdapter, ISelectAdapter {
	
	private CalendarState<WeekView> mState;
	
	public EndlessWeekAdapter(EndlessViewPager pager, DateTime startDay, CalendarAdapter.OnCellClickListener onCellClickListener) {
		mState = new CalendarState<>(Application.getInstance(), 
											CalendarState.Mode.WEEK, 
											WeekView.class, 
											startDay);
		mState.setEndlessComponent(pager);
		mState.setOnCellClickListener(onCellClickListener);
		mState.setObservable(new DataSetObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				notifyDataSetChanged();
			}
		});
		mState.initialize(new CalendarState.Initializer<WeekView>() {
			
			@Override
			public void initializeComponent(int position, WeekView component) {
				component.setStartDay(mState.getItem(position), mState.getSelectDay());
			}
		});
	}
	
	public void setCurrentDay(DateTime currentDay) {
		mState.setCurrentDay(currentDay);
	}
	
	@Override
	public boolean setSelectDay(DateTime day) {
		return mState.setSelectDay(day);
	}
	
	public void refresh() {
		// Reapplies the state's own start day, so pages are rebuilt for the same dates.
		mState.setCurrentDay(mState.getStart());
	}
	
	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getRealCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getStartingIndex() {
		return mState.getStartingIndex();
	}
	
	@Override
	public int handleNewPage(int position) {
		// Nothing is extended here, so the position is returned unchanged.
		return position;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public View instantiateItem(ViewGroup container, int position) {
		// Re-centres the position so the middle page, Integer.MAX_VALUE / 2 = 1073741823, becomes
		// offset 0. Earlier pages become negative offsets, which are passed to the state.
		position -= (getCount() / 2);
		WeekView view = mState.getView(position);
		// The state may hand back a view that is already attached. Adding a view that has a parent
		// throws, so it is added only when it has none.
		if (view.getParent() == null) {
			container.addView(view);
		}
		DateTime day = mState.getItem(position); 
		FZLog.d("EndlessWeekAdapter", "Created for week adapter: " + day.toString() + " position: " + position);
		view.setStartDay(day, mState.getSelectDay());
		view.setOnCellClickListener(mState);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
}
