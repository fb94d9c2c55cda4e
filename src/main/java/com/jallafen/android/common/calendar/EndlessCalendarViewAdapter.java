/*
 * Serves CalendarView pages to an endless vertical pager through a MONTH-mode CalendarState, which
 * owns the reused views, the start day and the selection. Each page position becomes a month index
 * measured from the middle of an Integer.MAX_VALUE range. The matching view is bound to that month
 * and the current selection. Cell clicks are routed to the state, and taps on other-month cells go
 * to the listener set here.
 */
package com.jallafen.android.common.calendar;

import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.endlessviews.VerticalPagerAdapter;

import org.joda.time.DateTime;

public class EndlessCalendarViewAdapter extends VerticalPagerAdapter implements EndlessAdapter, ISelectAdapter {
    private CalendarState<CalendarView> mState;
    private CalendarView.OnDifferentMonthChangeListener mOnDifferentMonthChangeListener;

    public EndlessCalendarViewAdapter(EndlessVerticalViewPager endlessVerticalViewPager, DateTime startWeekOfWeek, CalendarAdapter.OnCellClickListener onCellClick) {
        mState = new CalendarState<>(Application.getInstance(), CalendarState.Mode.MONTH, CalendarView.class, startWeekOfWeek);
        mState.setEndlessComponent(endlessVerticalViewPager);
        mState.setOnCellClickListener(onCellClick);
        // Binds each of the state's views once up front, using the start day as the selected day.
        mState.initialize(new CalendarState.Initializer<CalendarView>() {
            @Override
            public void initializeComponent(int indexFromStart, CalendarView view) {
                view.setMonth(mState.getItem(indexFromStart), mState.getStart());
            }
        });
    }

    public void setViewPager(EndlessVerticalViewPager viewPager) {
        mState.setEndlessComponent(viewPager);
    }

    public void setOnDifferentMonthChangeListener(CalendarView.OnDifferentMonthChangeListener differentMonthChangeListener) {
        mOnDifferentMonthChangeListener = differentMonthChangeListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The middle position, count / 2, maps to the start month's index, e.g. a March start at
        // position 1073741824 gives 4, April; getView then picks the view by this index modulo
        // VIEW_COUNT.
        int index = position - getCount() / 2 + getStartingIndex();
        CalendarView calendarView = mState.getView(index);

        calendarView.setMonth(mState.getItem(index), mState.getSelectDay());
        calendarView.setCellClickListener(mState);
        calendarView.setOnDifferentMonthChangeListener(mOnDifferentMonthChangeListener);

        // A reused view may still be attached, so it is added only when it has no parent.
        if (calendarView.getParent() == null) {
            container.addView(calendarView);
        }

        // The view itself is the page key, which isViewFromObject compares by identity.
        return calendarView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public DateTime getStart() {
        return mState.getStart();
    }

    public void setCurrentDay(DateTime startDay) {
        mState.setCurrentDay(startDay);
    }

    public DateTime getSelectDay() {
        return mState.getSelectDay();
    }

    @Override
    public int getStartingIndex() {
        return mState.getStartingIndex();
    }

    @Override
    public int handleNewPage(int position) {
        return position;
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        return mState.setSelectDay(day);
    }

    @Override
    public int getCount() {
        // Makes the pager effectively endless; the start month sits at the middle, count / 2.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getRealCount() {
        return Integer.MAX_VALUE;
    }
}
