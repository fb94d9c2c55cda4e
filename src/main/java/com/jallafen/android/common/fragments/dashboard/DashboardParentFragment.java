/*
 * Hosts the dashboard's three child screens in one frame and holds the state they share: the
 * current day and the month/year shown in the action bar's list navigation. The drop-down, backed
 * by mDashboardAdapter, picks a child through goToChild: the day strip, the month calendar, or the
 * endless list, which needs a logged-in user. Children read the current day from getCurrentDay and
 * report changes back through setCurrentDay and setCurrentMonthYear. As the children's
 * WorkoutResponder, it turns taps on a day's entries into navigation to logging, workout details
 * or the plans screen.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.DashboardAdapter;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.plans.MyPlansFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserPointsView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

/**
 * DashboardParentFragment is the container which holds
 * the DashDayFragment, the CalendarDashboardFragment (full month view)
 * and the ListDashboardFragment
 *
 */
public class DashboardParentFragment extends AppFragment implements DrawerLayoutModule.ActionBarListener, ActionBar.OnNavigationListener, EndlessDayAdapter.WorkoutResponder {

    /**
     * Day shared by all children; it stays null until first read, see getCurrentDay.
     */
    private DateTime mCurrentDay;

    @PIView(id = R.id.userPointsView)
    private UserPointsView userPointsView;

    /**
     * Starts on today's month and year and is later updated from calendar pages or from the
     * current day.
     */
    private DashboardAdapter mDashboardAdapter = new DashboardAdapter(DateUtils.getLenientDay().getMonthOfYear(), DateUtils.getLenientDay().getYear());
    /**
     * Index of the child last shown: 0 is the day strip, 1 the calendar, and anything higher the
     * list.
     */
    private int mCurrentTab = 0;

    public DashboardParentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_empty;
        mUserInfoRunnable = new Runnable() {

            @Override
            public void run() {
                // Finds the points view by id when it runs, and does nothing when the fragment has
                // no view.
                if (getView() != null) {
                    userPointsView = (UserPointsView) getView().findViewById(R.id.userPointsView);
                    if (userPointsView != null) {
                        userPointsView.refresh();
                    }
                }
            }
        };
    }

    @PIMethod
    private void setupChildFrame(FrameLayout frame) {
        // Filling the frame shows the last selected tab, which is 0 on first creation.
        goToChild(mCurrentTab);
    }

    /**
     * goToChild simply attempts to swap to the appropriate child fragment based on the
     * tab position passed.  It returns true if it fails to switch pages.
     * @param position the tab position
     * @return true if the selection failed (as in if not logged in)
     */
    private boolean goToChild(int position) {
        boolean fail = false;

        // Without an activity nothing is replaced, false is returned and mCurrentTab is unchanged.
        if (getActivity() != null) {
            if (position == 0) {
                replaceChildFragment(DashDayFragment.class, null, false, R.id.childFrame, getString(R.string.tag_dash_day));
            } else if (position == 1) {
                replaceChildFragment(CalendarDashboardFragment.class, null, false, R.id.childFrame, getString(R.string.tag_calendar_dashboard));
            } else {
                // When the list is refused, the drop-down is moved back to the day strip, true is
                // returned and mCurrentTab is not updated.
                if (!canPerformActionWithLoggedIn()) {
                    fail = true;
                    getActionBar().setSelectedNavigationItem(0);
                    return fail;
                } else {
                    replaceChildFragment(ListDashboardFragment.class, null, false, R.id.childFrame, getString(R.string.tag_list_dashboard));
                }

            }

            mCurrentTab = position;
        }

        return fail;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBackCaret();
        mDashboardAdapter.refresh();

        // The bottom bar's Log button opens workout type selection for today, and only if the
        // login check allows it.
        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canPerformActionWithLoggedIn()) {
                    Bundle args = new Bundle();
                    args.putSerializable("selectedDate", DateUtils.getLenientDay());

                    getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, args, true, R.id.ContentView,
                            getString(R.string.tag_select_workout));
                }
            }
        });

        // Below API level 17, the options menu is rebuilt half a second after resume.
        if (!DeviceInfo.isAboveOrEqualToApiLevel(17)) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            }, 500);
        }

        // The points view is refreshed five seconds after resume.
        handler.postDelayed(mUserInfoRunnable, 5000L);

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "DashboardParentFragment"));
    }

    // user points
    @PIMethod
    private void setupUserPointsView(UserPointsView view) {
        view.getPointsForUser().setTextColor(getResources().getColor(android.R.color.black));
        view.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        view.refresh();
    }

    @Override
    public void actionBarForFragment(boolean show) {
        // if switch to Parent, make sure we check what our dropdown index was already
        if (!show) {
            // set as tab drop down index
            if (getActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getActionBar().setListNavigationCallbacks(mDashboardAdapter, this);
                getActionBar().setSelectedNavigationItem(mCurrentTab);
            }

            getActionBar().setDisplayShowTitleEnabled(false);
            hideBackCaret();
        }

        // pass on to the children
        CalendarDashboardFragment calendar = getCalendarChild();
        // Both the calendar and the day children get the call, whichever of them is attached; the
        // list child is not told.
        if (calendar != null)
            calendar.actionBarForFragment(show);

        DashDayFragment dash = getDashhboardChild();
        if (dash != null)
            dash.actionBarForFragment(show);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!getMainActivity().isDrawerOpen()) {
        }
    }

    @Override
    public boolean onNavigationItemSelected(int item, long id) {
        // Returns goToChild's result, which is true only when the list was refused by the login
        // check.
        return goToChild(item);
    }

    public void setCurrentMonthYear(int month, int year) {
        // Called by the calendar on every page change, whereas setCurrentDay updates the adapter
        // only when the month or year differs.
        mDashboardAdapter.setMonthYear(month, year);
    }

    @Override
    public void onWorkoutClick(UserWorkoutObject userWorkout, DateTime date) {
        // set some vars
        Boolean scheduledWorkout = userWorkout.getWorkout_date() == 0;
        new UserWorkoutFormObject(userWorkout);

        // set arguments
        Bundle fragArgs = new Bundle();
        // Every target gets the date under key date. A zero workout date marks a planned workout
        // not yet logged, so its plan id and plan workout id go to LogWorkoutFragment. Otherwise
        // the id from getId, parsed as a long, goes to UserWorkoutFragment, and parseLong throws
        // if that id is not numeric.
        fragArgs.putSerializable("date", date);

        // determine where to go
        if (userWorkout == null) {
            onNoWorkoutClick("", date);
        } else if (scheduledWorkout) {
            // log the planned workout
            fragArgs.putLong("planId", userWorkout.getWorkout_plan_id());
            fragArgs.putLong("planWorkoutId", userWorkout.getPlan_workout_id());
            replaceFragment(LogWorkoutFragment.class, fragArgs, true, getString(R.string.tag_log_workout));
        } else {
            // move to the workout details
            fragArgs.putLong("userWorkoutId", Long.parseLong(userWorkout.getId()));
            replaceFragment(UserWorkoutFragment.class, fragArgs, true, getString(R.string.tag_workout_details));

        }
    }

    @Override
    public void onNoWorkoutClick(String message, DateTime date) {
        Bundle bundle = new Bundle();

        // message must not be null. If it equals the start-new-plan string, the plans screen opens
        // with its back flag; any other text opens workout type selection for the tapped date.
        if (message.equals(getString(R.string.start_new_workout_plan))) {
            bundle.putBoolean("ShowBack", true);
            replaceFragment(MyPlansFragment.class, bundle, true, getString(R.string.tag_plans));
        } else {
            // send it to log workout
            bundle.putSerializable("selectedDate", date);
            getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, bundle, true, R.id.ContentView,
                    getString(R.string.tag_select_workout));
        }

    }

    @PIMenuMethod
    private void onMenuItemClickToday() {
        // Today replaces the current day directly, skipping setCurrentDay's month/year update, and
        // is pushed to whichever of the calendar and day children is attached.
        mCurrentDay = DateUtils.getLenientDay();
        CalendarDashboardFragment calendar = getCalendarChild();
        if (calendar != null) {
            calendar.setCurrentDay(mCurrentDay);
        }
        DashDayFragment dash = getDashhboardChild();
        if (dash != null) {
            dash.setCurrentDay(mCurrentDay);
        }
    }

    protected CalendarDashboardFragment getCalendarChild() {
        // Children are found by the same tags goToChild uses, so this returns null when that child
        // is not attached.
        return (CalendarDashboardFragment) this.getChildFragmentManager().findFragmentByTag(getString(R.string.tag_calendar_dashboard));
    }

    protected DashDayFragment getDashhboardChild() {
        return (DashDayFragment) this.getChildFragmentManager().findFragmentByTag(getString(R.string.tag_dash_day));
    }

    protected void setCurrentDay(DateTime date) {
        mCurrentDay = date;

        // The drop-down changes only when the month or year differs. Moving from the 3rd to the
        // 20th of a month leaves it alone, while moving to the 1st of the next month updates it.
        if (mDashboardAdapter.getMonth() != mCurrentDay.getMonthOfYear() || mDashboardAdapter.getYear() != mCurrentDay.getYear()) {
            mDashboardAdapter.setMonthYear(mCurrentDay.getMonthOfYear(), mCurrentDay.getYear());
        }
    }

    public DateTime getCurrentDay() {
        if (mCurrentDay == null) {
            // Created on first read as the current moment in a lenient Gregorian chronology, so
            // callers never get null.
            mCurrentDay = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        }

        return mCurrentDay;
    }


}
