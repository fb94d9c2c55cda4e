/*
 * Shows one day's workout list under a progress bar and keeps the list in step with that day's
 * calendar data. setupUI inflates the layout and adds a themed divider as a list footer.
 * setAdapter then moves a day-update listener from the previous date's CalendarDay to the new one,
 * and wires the progress bar to the adapter. Day updates are posted to the view's thread before
 * the adapter refreshes. The spinner is hidden at once when the adapter already has rows, or on
 * the adapter's first data change.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ViewUtils;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LoadingDayView extends FrameLayout {

	@PIView private ProgressBar progressBar;
	
	@PIView private StickyListHeadersListView listView;
	
	private CalendarDay.OnDayUpdatedListener mDayUpdatedListener;
	private DateTime mDate;
	
	public LoadingDayView(Context context) {
		super(context);
		setupUI(context);
	}

	public LoadingDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public LoadingDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}
	
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_loading_day);
		//add footer
		final View divider = new View(context);
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.listDivider, typedValue, true);
		divider.setBackgroundResource(typedValue.resourceId);  
		// The divider is a plain View whose background is the theme's listDivider drawable,
		// filling the width and 1dp tall; it needs AbsListView.LayoutParams because it lives
		// inside the list as a footer.
		divider.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, DeviceInfo.dip(1, context)));
		listView.addFooterView(divider);
	}
	
	public void setAdapter(final WorkoutDayAdapter adapter) {
		
		// Remove update listener from existing date
		if (mDate != null && mDayUpdatedListener != null) {
			CalendarDay oldDay = CalendarCache.getCalendarDayForDay(mDate);
			oldDay.unregisterDayListener(mDayUpdatedListener);
		}
		
		mDate = adapter.getDay();
		CalendarDay newDay = CalendarCache.getCalendarDayForDay(mDate);
		
		mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener(){
	
			@Override
			public void onDayUpdated(CalendarDay calendarDay) {
				// refresh on the main thread
				post(new Runnable(){
	
					@Override
					public void run() {
						adapter.refreshData();
					}});
			}};
			
		newDay.registerDayListener(mDayUpdatedListener);
		
		listView.setAdapter(adapter);
		// When rows are already present, no data change may follow, so the spinner is hidden now
		// rather than waiting for the observer below.
		if (adapter.getCount() > 0) {
			progressBar.setVisibility(View.GONE);
		}
		// Any later data change hides the spinner; nothing here shows it again, even if the
		// adapter later becomes empty.
		adapter.setDataSetObserver(new DataSetObserver(){
			
			@Override
			public void onChanged() {
				ViewUtils.setViewsGone(progressBar);
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		listView.setOnItemClickListener(onItemClickListener);
	}

	public WorkoutDayAdapter getAdapter() {
		return (WorkoutDayAdapter)listView.getAdapter();
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		listView.setOnScrollListener(onScrollListener);		
	}
}
