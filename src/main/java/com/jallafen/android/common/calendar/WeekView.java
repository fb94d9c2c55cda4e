/*
 * Lays out one week as a horizontal row of seven equally weighted calendar cells. A divider is
 * drawn after each cell, and cell clicks go to a listener along with the cell's index. setStartDay
 * moves the cells to the week holding the given date and sets or clears selection, while
 * setSelectDay checks selection without changing the dates.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class WeekView extends LinearLayout implements View.OnClickListener, ISelectView {
	private ArrayList<CalendarCellView> mCells;
	private DateTime mStartDay;
	/**
	 * Shared by all instances and set up once when the class loads, taking its colour and density
	 * from the application instance.
	 */
	private static Paint sDividerPaint;
	private CalendarAdapter.OnCellClickListener mOnCellClickListener;

	static {
		sDividerPaint = new Paint();
		sDividerPaint.setColor(Application.getColorForResource(R.color.separator_color));
		sDividerPaint.setStrokeWidth(DeviceInfo.dip(1, Application.getInstance()));
	}
	
	public WeekView(Context context) {
		super(context);
		mCells = new ArrayList<CalendarCellView>();

		setupUI(context);
	}
	
	public WeekView(Context context, AttributeSet attr) {
		super(context, attr);
		mCells = new ArrayList<CalendarCellView>();
		setupUI(context);
	}
	
	public WeekView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		mCells = new ArrayList<CalendarCellView>();
		setupUI(context);
	}
	
	protected void setupUI(Context context) {
		mStartDay = DateUtils.getLenientDay();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
													ViewGroup.LayoutParams.WRAP_CONTENT)); 
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Cell height is a seventh of the screen width, so a 1080-pixel-wide screen gives cells
		// 154 pixels tall; the equal weights set their width.
		int cellWidth = metrics.widthPixels / 7;
		for (int i=0; i<7; i++) {
			CalendarCellView cellView = new CalendarCellView(getContext());
			// Joda day-of-week values run from 1 to 7
			DateTime day = mStartDay.withDayOfWeek(i + 1);
			cellView.setDay(day);
			cellView.setOnClickListener(this);
			// The id is the cell's index from 0 to 6, and onClick passes it on as the cell
			// position.
			cellView.setId(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, cellWidth);
			params.weight = 1.0f;
			params.gravity = Gravity.CENTER;
			addView(cellView, params);
			mCells.add(cellView);
		}
	}
	
	public void setOnCellClickListener(CalendarAdapter.OnCellClickListener onCellClickListener) {
		mOnCellClickListener = onCellClickListener;
	}
	
	public void setStartDay(DateTime day, DateTime selectDay) {
		mStartDay = day;
		int i = 0;
		for (CalendarCellView cv : mCells) {
			cv.setDay(mStartDay.withDayOfWeek(i + 1));
			// With no select day, every cell is cleared instead of keeping an earlier selection.
			if (selectDay != null) {
				cv.initialize(selectDay);
			}
			else {
				cv.setIsDeselected();
			}
			mCells.set(i, cv);
			i++;
		}
	}
	
	@Override
	public void onClick(View view) {
		if (mOnCellClickListener != null) {
			mOnCellClickListener.onCellClick((CalendarCellView) view, view.getId());
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		canvas.save();
		for (int i=0; i<getChildCount(); i++) {
			CalendarCellView cell = (CalendarCellView) getChildAt(i);
			if (cell != null) {
				int right = cell.getRight();
				// Drawn after the children so the line lies on top, at each cell's right edge.
				canvas.drawLine(right, 0, right, getBottom(), sDividerPaint);
			}
		}
		canvas.restore();
	}

	@Override
	public boolean setSelectDay(DateTime day) {
		boolean success = false;
		for (int i=0; i<mCells.size(); i++) {
			CalendarCellView cell = mCells.get(i);
			// Every cell is checked with no early exit, so the result is true when at least one
			// cell took the day.
			if (cell != null && cell.initialize(day)) {
				success = true;
			}
		}
		return success;
	}

	public DateTime getStartDay() {
		return mStartDay;
	}

	@Override	
	public int getSelectValue() {
		// Joda week-of-weekyear uses ISO numbering, so early January can report week 52 or 53.
		return mStartDay.getWeekOfWeekyear();
	}
}
