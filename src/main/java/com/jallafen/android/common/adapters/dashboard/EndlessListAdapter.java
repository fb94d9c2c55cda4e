/*
 * Backs an endless list with sticky headers in which each item is a WorkoutDayAdapter for one day,
 * kept in a LinkedList seeded with 14 days around a start day. getCount reports Integer.MAX_VALUE,
 * and getItem turns a list position into an index relative to the start day. handleNewPage then
 * appends or prepends one day when that index runs past either end. Building a header also records
 * the day it shows as the selected day and tells the OnDayChangeListener when that changes.
 * getHeaderId groups rows into one section per day of year.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.WorkoutDayView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.poweradapter.PowerObjectAdapter;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.LinkedList;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessListAdapter extends PowerObjectAdapter<LinkedList<WorkoutDayAdapter>, WorkoutDayAdapter>
        implements EndlessAdapter, StickyListHeadersAdapter
{
    private EndlessStickyListView mListView;
    private DateTime mStartDay;
    private OnDayChangeListener mListener;
    private EndlessDayAdapter.WorkoutResponder mResponder;

    /**
     * Day shown by the most recently built header; it starts equal to the start day and is reset
     * by setCurrentDay.
     */
    private DateTime mSelectedDay;

    public interface OnDayChangeListener
    {
        public void onDayChanged(DateTime day);
    }

    public EndlessListAdapter(EndlessStickyListView listView, DateTime startDay, EndlessDayAdapter.WorkoutResponder workoutResponder)
    {
        mListView     = listView;
        // The list must exist before setCurrentDay runs, because that method clears and refills
        // it.
        mObjects      = new LinkedList<WorkoutDayAdapter>();
        mResponder    = workoutResponder;

        setCurrentDay(startDay);
    }

    public void setCurrentDay(DateTime startDay)
    {
        //Default to lenient today
        if(startDay == null)
        {
            startDay = DateUtils.getLenientDay();
        }

        mStartDay    = startDay;
        mSelectedDay = mStartDay;

        // Clearing drops any days that paging had added, so the list restarts at exactly 14
        // entries.
        mObjects.clear();

        int dayOfYear = startDay.getDayOfYear();

        //start a logical distance away from today, when we reach a new page, we can add more if we need to.
        for(int i = dayOfYear - 7;i < dayOfYear + 7;i++)
        {
            // The offset i - dayOfYear runs from -7 to +6, so the start day sits at index 7; a
            // start of June 10 gives June 3 through June 16. Using plusDays on the offset also
            // carries correctly across year boundaries.
            DateTime cloneDay      = startDay.plusDays(i - dayOfYear);
            // Each day adapter gets no stats listener, and its constructor loads that day's
            // workouts from CalendarCache right away.
            WorkoutDayAdapter adapter = new WorkoutDayAdapter(cloneDay, null);

            mObjects.add(adapter);
        }
    }

    public void setOnDayChangeListener(OnDayChangeListener onDayChangeListener)
    {
        mListener = onDayChangeListener;
    }

    @Override
    public int getCount()
    {
        //Return a large enough number for smooth endless scrolling
        return Integer.MAX_VALUE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        WorkoutDayView workoutDayView;

        if(convertView == null)
        {
            workoutDayView = new WorkoutDayView(viewGroup.getContext());
        }
        else
        {
            workoutDayView = (WorkoutDayView)convertView;
            // A recycled day view is emptied before it is bound to another day's adapter.
            workoutDayView.removeAllViews();
        }

        workoutDayView.setWorkoutDayAdapter(getItem(position));
        workoutDayView.setWorkoutResponder(mResponder);

        return workoutDayView;
    }

    @Override
    public int getRealCount()
    {
        return mObjects.size();
    }

    @Override
    public WorkoutDayAdapter getItem(int position)
    {
        int viewPos = mListView.getIndexFromStart(position);

        // Adding the start day's index makes offset 0 point at the start day; handleNewPage then
        // grows the list if the sum falls outside it.
        position = handleNewPage(getStartingIndex() + viewPos);

        return super.getItem(position);
    }

    @Override
    public int handleNewPage(int position)
    {
        // Only one day is added per call, and the returned index is clamped to the new end; with
        // 14 days and position 16, one day is appended and 14 is returned.
        if(position >= mObjects.size())
        {
            //get the last day
            DateTime nextDay = mObjects.get(mObjects.size() - 1).getDay();

            DateTime clone = nextDay.plusDays(1);

            mObjects.add(mObjects.size(), new WorkoutDayAdapter(clone, null));

            position = mObjects.size() - 1;
        }
        else if(position < 0)
        {
            //Prepend the previous day at position 0
            DateTime prevDay = mObjects.get(0).getDay();
            DateTime clone   = prevDay.minusDays(1);

            // Inserting at 0 shifts every existing entry up by one. getStartingIndex absorbs the
            // shift because it finds the start day by its day of year, not by a fixed index.
            mObjects.add(0, new WorkoutDayAdapter(clone, null));
            position = 0;
        }

        return position;
    }

    /**
     * Searches upward from the middle, then downward from the middle minus one to index 1,
     * matching only the day of year. Index 0 and the no-match case both end in the fallback return
     * of 0.
     */
    @Override
    public int getStartingIndex()
    {
        //Initially assume we have increasing order of days and divide by two
        for(int i = mObjects.size() / 2;i < mObjects.size();i++)
        {
            WorkoutDayAdapter adapter = mObjects.get(i);

            if(adapter.getDay().getDayOfYear() == mStartDay.getDayOfYear())
            {
                return i;
            }
        }

        //Do the same but decreasingly
        for(int i = mObjects.size() / 2 - 1;i > 0;i--)
        {
            WorkoutDayAdapter adapter = mObjects.get(i);

            if(adapter.getDay().getDayOfYear() == mStartDay.getDayOfYear())
            {
                return i;
            }
        }

        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup)
    {
        TypefacedTextView workoutDayHeaderView;

        if(convertView == null)
        {
            workoutDayHeaderView = new TypefacedTextView(viewGroup.getContext());
            workoutDayHeaderView.setTextSize(14);

            workoutDayHeaderView.setFontName(viewGroup.getContext().getString(R.string.font_roboto_light));

            // pad is 5dp in pixels, and the left padding is twice that.
            int pad = DeviceInfo.dip(5, viewGroup.getContext());
            workoutDayHeaderView.setPadding(pad * 2, pad, pad, pad);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            workoutDayHeaderView.setLayoutParams(params);
            workoutDayHeaderView.setGravity(Gravity.LEFT);
        }
        else
        {
            workoutDayHeaderView = (TypefacedTextView)convertView;
        }

        DateTime dateTime = getItem(position).getDay();

        // The check compares references. Each WorkoutDayAdapter holds its own DateTime, so a
        // header for a different item replaces the selection and informs the listener.
        if(dateTime != mSelectedDay)
        {
            mSelectedDay = dateTime;

            if(mListener != null)
            {
                mListener.onDayChanged(mSelectedDay);
            }
        }

        String headerText;

        // The label is "Today", "Yesterday " or the capitalised weekday name, then " - " and the
        // month-day-year string; only today gets the dark background with white text.
        if(DateUtils.isCurrentDay(mSelectedDay))
        {
            workoutDayHeaderView.setBackgroundColor(viewGroup.getResources().getColor(R.color.section_header_dark_color));
            workoutDayHeaderView.setTextColor(viewGroup.getResources().getColor(android.R.color.white));

            headerText = "Today";
        }
        else
        {
            workoutDayHeaderView.setBackgroundColor(viewGroup.getContext().getResources().getColor(R.color.section_header_light_color));
            workoutDayHeaderView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.workout_day_header_color));

            if(DateUtils.isYesterday(mSelectedDay))
            {
                headerText = "Yesterday ";
            }
            else
            {
                headerText = StringUtils.capitalizeFirstLetter(
                        DateUtils.getFullDayString(
                                mSelectedDay.getDayOfWeek()
                        )
                );
            }
        }

        String monthDayYear = DateUtils.getMonthDayYear(mSelectedDay);

        workoutDayHeaderView.setText(headerText + " - " + monthDayYear);

        return workoutDayHeaderView;
    }

    @Override
    public long getHeaderId(int position)
    {
        // Every item of one day shares an id and so one section; because only the day of year is
        // used, the same date in different years shares an id too.
        return getItem(position).getDay().getDayOfYear();
    }

    public DateTime getSelectedDay()
    {
        // Returns the day set by the last header build, or by setCurrentDay if no header has been
        // built since.
        return mSelectedDay;
    }
}
