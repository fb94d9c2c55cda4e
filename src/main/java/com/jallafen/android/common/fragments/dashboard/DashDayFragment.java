/*
 * Dashboard child that shows a strip of days, the user's points and the inherited workout list for
 * the selected day. The strip is wired up from the parent's current day and acts as the select
 * adapter. Tapping a day in it sets the parent's current day and reloads the list. Stats reported
 * by the list go into the strip's own stats view, and tapping the points view opens the profile
 * when the login check allows it.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.jallafen.android.common.views.user.UserPointsView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.List;

import org.joda.time.DateTime;

public class DashDayFragment extends DashSwipeListBaseFragment implements UserWorkoutStatsView.UserStatsChangedListener, CalendarAdapter.OnCellClickListener {

    @PIView
    private DashboardDayStripView dashboardDayStripView;

    @PIView
    private UserPointsView userPointsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_dashboard;
        mUserInfoRunnable = new Runnable() {

            @Override
            public void run() {
                // The strip is refreshed only while the fragment is visible and the strip has been
                // bound.
                if (isVisible()) {
                    if (dashboardDayStripView != null)
                        dashboardDayStripView.refresh();
                }
            }
        };
    }

    // user points
    @PIMethod
    private void setupUserPointsView(UserPointsView view) {
        // This screen draws the points view with a white background, grey points text and black
        // name. The parent styles its own copy with black text and no background.
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        view.getPointsForUser().setTextColor(getResources().getColor(R.color.exercise_detail_grey));
        view.getUserName().setTextColor(getResources().getColor(android.R.color.black));

        view.refresh();
    }

    // calendar view
    @PIMethod
    private void setupDashboardDayStripView(DashboardDayStripView view) {
        view.setOnCellClickListener(this);
        view.setCurrentDay(getDashboard().getCurrentDay());
        view.setSelectDay(getDashboard().getCurrentDay());
        // The strip itself serves as the select adapter, so it has to implement ISelectAdapter.
        mSelectAdapter = view;
    }

    @Override
    public void actionBarForFragment(boolean show) {
        // Points are refreshed only when the action bar is being hidden, the same case in which
        // the parent restores its list navigation.
        if ( !show ) {
            if ( userPointsView != null ) {
                userPointsView.refresh();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Expects userPointsView to be bound by the time the fragment resumes.
        userPointsView.refresh();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "DashDayFragment"));
    }

    @Override
    public void userStatsChanged(List<UserWorkoutObject> completedWorkouts) {
        if (dashboardDayStripView != null) {
            // Replaces the base behaviour: stats go into the strip's stats view rather than to any
            // listener set through setStatsChangedListener.
            dashboardDayStripView.getUserStats().setStatsObject(completedWorkouts);
        }
    }

    @Override
    public void onCellClick(CalendarCellView cellView, int position) {
        // The tapped day is stored on the parent first, so the list and any later reads of
        // getCurrentDay agree.
        DateTime day = cellView.getDay();
        getDashboard().setCurrentDay(day);
        setWorkoutDay(day);
    }

    @PIMethod
    private void onClickUserPointsView() {
        // Go to the Profile fragment if the action is allowed for the current login state
        if (canPerformActionWithLoggedIn()) {
            replaceFragment(ProfileFragment.class, null, true, getString(R.string.tag_profile));
        }
    }

    public void setCurrentDay(DateTime date) {
        dashboardDayStripView.setCurrentDay(date);
        // Only the strip and list move; setting the parent's current day is left to the caller.
        setWorkoutDay(date);
    }
}
