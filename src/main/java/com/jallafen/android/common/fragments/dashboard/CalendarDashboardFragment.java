/*
 * Shows the dashboard as a month-paged calendar inside DashboardParentFragment and keeps the
 * parent's current day and month/year label in step with it. When the pager is bound,
 * setupCalendar seeds it from the parent's current day and reports the starting month to the
 * parent. Each page swipe then works out a month and year from the page position and pushes them
 * to the parent. A tapped cell becomes the parent's current day and reloads the inherited workout
 * list for that day, while setCurrentDay lets the parent move the pager from outside.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

public class CalendarDashboardFragment extends DashSwipeListBaseFragment implements CalendarAdapter.OnCellClickListener {

    @PIView(id = R.id.calendarPager)
    private CalendarPager mCalendarPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_calendar;
    }

    @Override
    public void onResume() {
        super.onResume();
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Reports a screen view to the Tag Manager data layer on every resume, not only when the
        // fragment is first created.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "CalendarDashboardFragment"));
    }

    @PIMethod(id = R.id.calendarPager)
    private void setupCalendar(CalendarPager pager) {
        // Both the pager's start and its selected day come from the parent, so the calendar opens
        // on whatever day the dashboard currently holds.
        pager.setStart(getDashboard().getCurrentDay());
        pager.setSelectDay(getDashboard().getCurrentDay());
        // The pager's adapter becomes the inherited select adapter that tracks the chosen day.
        mSelectAdapter = pager.getAdapter();
		// events
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page position is used directly as the month of year on the start year. The
                // lenient chronology rolls values outside 1 to 12 over instead of throwing, so
                // position 13 gives January of the following year and position 0 gives December of
                // the year before.
                DateTime currentDate = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance())).
                        withYear(mCalendarPager.getStart().getYear()).
                        withMonthOfYear(position);
                FZLog.d("CalendarDashboardFragment", "Current Position: " + position + " mm/year: " + currentDate.getMonthOfYear() + " " + currentDate.getYear());
                ((DashboardParentFragment) getParentFragment()).setCurrentMonthYear(currentDate.getMonthOfYear(), currentDate.getYear());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing
            }
        });
        pager.setOnCellClickListener(this);
        // initial setting of month/year
        ((DashboardParentFragment) getParentFragment()).setCurrentMonthYear(pager.getStart().getMonthOfYear(), pager.getStart().getYear());
    }

    @Override
    public void actionBarForFragment(boolean show) {
        // nothing special
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        // The tapped day becomes the parent's current day, which may change its month/year label,
        // and that day's workouts are loaded into the list.
        DateTime day = view.getDay();
        getDashboard().setCurrentDay(day);
        setWorkoutDay(day);
    }

    @Override
    public void refresh() {
        super.refresh();
        // The base refresh does nothing, so the pager is redrawn here.
        mCalendarPager.refresh();
    }

    public void setCurrentDay(DateTime date) {
        // This moves the pager and list without touching the parent's current day, which the
        // caller keeps.
        this.mCalendarPager.setCurrentDay(date);
        setWorkoutDay(date);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
    }
}
