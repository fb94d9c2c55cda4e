/*
 * A day strip for the dashboard that shows user workout stats above an endless, week-paged
 * calendar row. Cell clicks are forwarded to an optional external listener, and day selection is
 * delegated to the EndlessWeekAdapter. Each page change is debounced and then triggers a workout
 * fetch starting one month before the newly shown week.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.EndlessWeekAdapter;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.joda.time.DateTime;

public class DashboardDayStripView extends RelativeLayout implements CalendarAdapter.OnCellClickListener,
        ViewPager.OnPageChangeListener, ISelectAdapter {

    @PIView
    private UserWorkoutStatsView userStatsView;

    @PIView
    private EndlessViewPager numberPager;

    /**
     * Created in setupNumberPager during inflation. refresh, setSelectDay, setCurrentDay and
     * onPageChangedDebounced all dereference it, so they need inflation to have run first.
     */
    private EndlessWeekAdapter mAdapter;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;

    /**
     * Bound to the thread that constructs the view, so the debounced runnable runs there.
     */
    private Handler debouncer = new Handler();

    public DashboardDayStripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public DashboardDayStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DashboardDayStripView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_dashboard_day_strip_view);
        setBackgroundColor(context.getResources().getColor(android.R.color.white));
    }

    @PIMethod
    private void setupNumberPager(EndlessViewPager numberPager) {
        // The strip registers itself as page listener first, and the adapter receives this strip
        // for cell-click callbacks.
        numberPager.setOnPageChangeListener(this);
        numberPager.setAdapter(mAdapter = new EndlessWeekAdapter(numberPager, DateUtils
                .getLenientDay(), this));
        // Row height equals one seventh of the screen width, so each of the seven day cells is
        // about square. For example, a width of 1080 px gives 154 px after integer division.
        int height = numberPager.getResources().getDisplayMetrics().widthPixels / 7;
        numberPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
    }


    public void refresh() {
        userStatsView.refresh();
        mAdapter.refresh();
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener onCellClickListener) {
        mOnCellClickListener = onCellClickListener;
    }

    public UserWorkoutStatsView getUserStats() {
        return userStatsView;
    }

    /**
     * Clicks are dropped when no listener is set.
     */
    @Override
    public void onCellClick(CalendarCellView cellView, int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(cellView, position);
        }
    }

    @Override
    public boolean setSelectDay(DateTime selectDay) {
        return mAdapter.setSelectDay(selectDay);
    }

    public void setCurrentDay(DateTime currentDay) {
        mAdapter.setCurrentDay(currentDay);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int newPage) {
        onPageChanged(newPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Cancels every pending fetch before posting a new one, so rapid swipes only fetch for the
     * last page. For example, selections at 0 ms and 150 ms produce a single fetch at about 350
     * ms, for the second page.
     */
    private void onPageChanged(final int newPage) {
        if (debouncer != null) {
            debouncer.removeCallbacksAndMessages(null);
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPageChangedDebounced(newPage);
                }
            }, 200L);
        }
    }

    public void onPageChangedDebounced(final int newPage) {
        // The page index is offset by the adapter's starting index to get a week number applied to
        // the lenient current day. Joda throws if the sum is outside the valid weeks of that
        // weekyear.
        DateTime week = DateUtils.getLenientDay().withWeekOfWeekyear(
                newPage + mAdapter.getStartingIndex());
        // Request workouts starting from the month before the selected week
        int year = week.minusMonths(1).getYear();
        // Subtracting a month can roll back the year. For example, a week in January yields
        // December of the previous year.
        int month = week.minusMonths(1).getMonthOfYear();

        Api.getInstance().getWorkouts(year, month, 100, true, null);
    }
}
