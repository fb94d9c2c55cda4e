package com.jallafen.android.common.calendar;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.services.Api;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.util.FZLog;

import org.joda.time.DateTime;

/**
 * Hosts a vertical endless pager of month grids. It forwards cell clicks and page events to its
 * own listeners, and it loads workouts for the month that ends up on screen.
 */
public class CalendarPager extends FrameLayout implements CalendarAdapter.OnCellClickListener, ISelectAdapter, ViewPager.OnPageChangeListener, CalendarView.OnDifferentMonthChangeListener {
    private EndlessCalendarViewAdapter mCalendarAdapter;
    private EndlessVerticalViewPager mCalendarPager;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;

    private DateTime mCurrentMonth;
    private DateTime mStartMonth;

    private Handler debouncer = new Handler();
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mCurrentViewPagerState = ViewPager.SCROLL_STATE_IDLE;

    public CalendarPager(Context context) {
        super(context);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    private void setupUI(Context context) {
        // The height is six rows of sCellHeight plus 43dp. For example, on a 1080px-wide screen
        // the cells are 154px, giving 924px plus 43dp. The top margin then pulls the pager up by
        // 45dp.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, CalendarView.sCellHeight * 6 + DeviceInfo.dip(43, context));
        params.topMargin = -1 * DeviceInfo.dip(45, context);

        mCalendarPager = new EndlessVerticalViewPager(context);
        mCalendarPager.setLayoutParams(params);
        mCalendarPager.setOnPageChangeListener(this);

        addView(mCalendarPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        mOnPageChangeListener = onPageChangeListener;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener onCellClickListener) {
        mOnCellClickListener = onCellClickListener;
    }

    public DateTime getStart() {
        return mCalendarAdapter.getStart();
    }

    /**
     * Must be called before getStart, setSelectDay, getSelectDay, refresh or setCurrentDay, since
     * those all use mCalendarAdapter. It also sets mStartMonth, which the debounced page handler
     * needs. Later calls reuse the adapter and recentre it on the new day.
     */
    public void setStart(DateTime startDay) {
        if (mCalendarAdapter == null) {
            mCalendarAdapter = new EndlessCalendarViewAdapter(mCalendarPager, startDay, this);
        } else {
            mCalendarAdapter.setCurrentDay(startDay);
        }
        mStartMonth = startDay;
        mCurrentMonth = startDay;
        mCalendarAdapter.setOnDifferentMonthChangeListener(this);
        mCalendarPager.setAdapter(mCalendarAdapter);

        // Request a fresh layout of the pager after a delay
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mCalendarPager.requestLayout();
            }
        }, 1000);
    }


    @Override
    public void onCellClick(CalendarCellView calendarCellView, int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(calendarCellView, position);
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        mCalendarAdapter.setSelectDay(day);
        return false;
    }

    public DateTime getSelectDay() {
        return mCalendarAdapter.getSelectDay();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged(position);
    }

    /**
     * Each selection cancels every pending callback on this handler. Only a page left selected for
     * 200ms reaches onPageChangedDebounced, so a fast swipe fetches workouts once.
     */
    private void onPageChanged(final int newPage) {
        if (debouncer != null) {
            debouncer.removeCallbacksAndMessages(null);
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPageChangedDebounced(newPage);
                }
            }, 200);
        }
    }

    private void onPageChangedDebounced(final int newPage) {
        // The page position is offset by the start month's month-of-year, so setToPage 1 is
        // January of the start year and values past 12 run on into later years.
        int setToPage = newPage + mCalendarAdapter.getStartingIndex();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(setToPage);
        }
        // getStart, not mStartMonth: setCurrentDay moves the start (and the starting index) too.
        mCurrentMonth = getStart().withMonthOfYear(1).plusMonths(setToPage - 1);
        int year = mCurrentMonth.getYear();
        // The month passed to getWorkouts is zero-based, so March gives 2. The year comes from
        // the month now shown.
        int month = mCurrentMonth.getMonthOfYear() - 1;

        // Load the workouts for the month now shown
        Api.getInstance().getWorkouts(year, month, 100, true, null);


    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public void refresh() {
        mCalendarAdapter.notifyDataSetChanged();
    }

    public EndlessCalendarViewAdapter getAdapter() {
        return mCalendarAdapter;
    }

    public void setCurrentDay(DateTime mCurrentDay) {
        mCalendarAdapter.setCurrentDay(mCurrentDay);
        // The pager may already sit on its middle page, so no page change would move it.
        mCurrentMonth = mCurrentDay;
    }

    @Override
    public void onDifferentMonth(int month) {
        // Moves the pager by the month distance, e.g. current month 5 and tapped month 6 advance
        // one page. mCurrentMonth starts at the start day and follows each debounced page change.
        int difference = month - mCurrentMonth.getMonthOfYear();
        if (difference > 6) {
            difference -= 12;
        } else if (difference < -6) {
            difference += 12;
        }
        mCalendarPager.setCurrentItem(mCalendarPager.getCurrentItem() + difference);

        FZLog.d("CalendarPager", "Difference: " + difference + " month: " + month);
    }
}
