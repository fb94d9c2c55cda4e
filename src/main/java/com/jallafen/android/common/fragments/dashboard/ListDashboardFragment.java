/*
 * Dashboard child that shows workouts as an endless sticky list, seeded from the parent's current
 * day. When the sticky header reaches another day, that day becomes the parent's current day.
 * After a 200 ms debounce, workouts for the month before it are requested from the Api singleton.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.os.Handler;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.EndlessListAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.services.Api;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;

/**
 * ListDashboardFragment shows an endless list of workouts
 *
 */
public class ListDashboardFragment extends AppFragment implements EndlessListAdapter.OnDayChangeListener {

    private EndlessListAdapter mAdapter;
    /**
     * Posts the delayed load; it is cleared before each post so that only the latest request
     * remains.
     */
    private Handler debouncer = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_endless_list;
    }

    @Override
    public void onResume() {
        super.onResume();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ListDashboardFragment"));
    }

    @Override
    public void actionBarForFragment(boolean show) {
    }

    @PIMethod
    private void setupEndlessListView(EndlessStickyListView view) {
        // set the dashboard adapter
        mAdapter = new EndlessListAdapter(view, getDashboard().getCurrentDay(), getDashboard());
        view.setAdapter(mAdapter);
        mAdapter.setOnDayChangeListener(this);
    }

    private DashboardParentFragment getDashboard() {
        return (DashboardParentFragment) getParentFragment();
    }

    @Override
    public void onDayChanged(DateTime sticky) {
        getDashboard().setCurrentDay(sticky);
        onPageChanged(sticky);
    }

    public void onPageChanged(final DateTime day) {
        if (debouncer != null) {
            // All pending messages are dropped first, so several day changes inside 200 ms lead to
            // a load only for the last day.
            debouncer.removeCallbacksAndMessages(null);
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPageChangedDebounced(day);
                }
            }, 200);
        }
    }

    public void onPageChangedDebounced(DateTime day) {
        // Requests the month before the given day: a day in March asks for February of the same
        // year, and a day in January asks for December of the previous year, because minusMonths
        // crosses the year boundary.
        DateTime updateDay = day.minusMonths(1);

        int year = updateDay.getYear();
        int month = updateDay.getMonthOfYear();

        Api.getInstance().getWorkouts(year, month, 100, true, null);
    }
}
