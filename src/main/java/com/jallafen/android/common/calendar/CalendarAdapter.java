/*
 * Builds the list of dates shown in a month grid and binds each date to a CalendarCellView.
 * setCurrentDay rebuilds that list around a given day, records the first and last cell's times,
 * and refreshes the views. setViewData detaches a recycled cell from its previous day, binds the
 * new date, and tags the cell with its position. It also routes the cell's clicks through onClick
 * to the OnCellClickListener.
 */
package com.jallafen.android.common.calendar;

import android.os.Handler;
import android.view.View;

import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarAdapter extends PowerObjectViewAdapter<List<DateTime>, DateTime, CalendarCellView>
        implements View.OnClickListener {
    private Handler mHandler = new Handler();
    private OnCellClickListener mOnCellClickListener;
    private UserWorkoutStatsView.UserStatsChangedListener mListener;
    private DateTime mStartDay;
    /**
     * Epoch millis of the first and last grid cell, set by setCurrentDay; they keep startDay's
     * time of day because only the date is moved.
     */
    private long mStartTime;
    private long mEndTime;
    private int mMonth;

    public CalendarAdapter(UserWorkoutStatsView.UserStatsChangedListener listener, DateTime startDay) {
        super(CalendarCellView.class);
        mListener = listener;
        setCurrentDay(startDay);
    }

    public void setOnCellClickListener(OnCellClickListener onCellClickListener) {
        mOnCellClickListener = onCellClickListener;
    }

    public void setCurrentDay(DateTime startDay) {
        mStartDay = startDay;

        if (mObjects != null)
            mObjects.clear();
        else
            mObjects = new ArrayList<DateTime>(42);

        mMonth = startDay.getMonthOfYear();

        DateTime firstDay = startDay.withDayOfMonth(1);
        int dayOfYear = firstDay.getDayOfYear();
        // Joda numbers Monday 1 to Sunday 7, so stepping back dow(first) days always lands on a
        // Sunday: a 1st on Wednesday (3) at day-of-year 60 gives gridStart 57, and a 1st on Sunday
        // steps back a whole week.
        int gridStart = dayOfYear - firstDay.getDayOfWeek();
        DateTime lastDay = startDay.withDayOfMonth(startDay.dayOfMonth().getMaximumValue());
        int lastDayOfCalendar = 7 - lastDay.getDayOfWeek();
        // The grid holds days-in-month + dow(first) − dow(last) + 20 cells; a 31-day month running
        // from Wednesday to Friday gives 31 + 3 − 5 + 20 = 49, so the count varies and 42 is only
        // the list's starting capacity.
        int gridEnd = (lastDay.getDayOfMonth() + gridStart + firstDay.getDayOfWeek() - 1) + lastDayOfCalendar + 14;

        for (int i = gridStart; i < gridEnd; i++) {
            // grid days may fall into the previous or next year
            DateTime cloneDay = startDay.withDayOfYear(1).plusDays(i - 1);
            if (i == gridStart)
                mStartTime = cloneDay.toDateTime().getMillis();
            else if (i == gridEnd - 1)
                mEndTime = cloneDay.toDateTime().getMillis();

            mObjects.add(cloneDay);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (mOnCellClickListener != null) {
            if (v instanceof CalendarCellView) {
                CalendarCellView cellView = (CalendarCellView) v;
                mOnCellClickListener.onCellClick(cellView, v.getId());
            }
        }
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

    public DateTime getDay(int i) {
        return mObjects.get(i);
    }

    @Override
    public void setViewData(CalendarCellView calendarCellView, int i) {
        DateTime calendar = mObjects.get(i);
        // A recycled cell is still registered on its previous day's CalendarDay, and unregistering
        // first keeps that day's updates from repainting this cell.
        if(calendarCellView.getDay() != null)
            CalendarCache.getCalendarDayForDay(calendarCellView.getDay()).unregisterDayListener(calendarCellView.getDayUpdatedListener());
        calendarCellView.setDay(calendar);
        // The position doubles as the view id, which onClick passes to the listener and getDay(i)
        // turns back into a date.
        calendarCellView.setId(i);
        calendarCellView.setOnClickListener(this);
    }

    public interface OnCellClickListener {
        void onCellClick(CalendarCellView calendarCellView, int id);
    }


}
