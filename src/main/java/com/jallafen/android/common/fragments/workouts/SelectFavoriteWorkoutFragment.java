/*
 * Lists the user's favorite workouts and, on a tap, fetches the full workout and opens
 * LogWorkoutFragment with it prefilled for the day in mDay. setupListView builds the adapter. The
 * adapter's receiver callback swaps the progress bar for either the list or an empty-state label
 * once data arrives, and only then attaches the item click listener. onItemClick asks
 * UserWorkout.show for the chosen workout through a promise. On success it passes the day and a
 * form built from the fetched workout on to LogWorkoutFragment; on failure it shows a
 * network-error dialog.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.activeandroid.interfaces.ObjectReceiver;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.FavoriteWorkoutsAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class SelectFavoriteWorkoutFragment extends AppFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Required, non-null argument: the day the chosen workout is logged against.
     */
    @PIArg(required = true, nonNull = true)
    private DateTime mDay;

    @PIView
    private ListView listView;

    @PIView
    private ProgressBar progressBar;

    @PIView
    private TypefacedTextView noFavoriteWorkouts;
    private FavoriteWorkoutsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turns on loading of the @PIArg fields, such as mDay, before the base onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.favorite_workouts);
        mLayout = R.layout.fragment_listview_with_loading;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SelectFavoriteWorkoutFragment"));
    }

    @PIMethod
    private void setupListView(final ListView listView) {
        // The receiver runs when the adapter's data arrives: the progress bar is hidden and the
        // list shown. With zero favorites the empty label appears and no click listener is
        // attached, so taps do nothing until a load returns items.
        listView.setAdapter(mAdapter = new FavoriteWorkoutsAdapter(new ObjectReceiver() {
            @Override
            public void onObjectReceived(Object object) {
                ViewUtils.setViewsGone(progressBar);
                ViewUtils.setViewsVisible(listView);
                if (mAdapter.getObjects().size() == 0) {
                    ViewUtils.setViewsVisible(noFavoriteWorkouts);
                } else {
                    ViewUtils.setViewsGone(noFavoriteWorkouts);
                    if (listView != null){
                        listView.setOnItemClickListener(SelectFavoriteWorkoutFragment.this);
                    }
                }
            }
        }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions inside the adapter's item count reach getItem.
        if (position < mAdapter.getCount()) {

            UserWorkoutObject obj = mAdapter.getItem(position);

            //create workoutform obj
            UserWorkoutFormObject formObj = new UserWorkoutFormObject(obj);
            // This form only serves to read the workout ID; its UTC-midnight date does not go into
            // the bundle built below.
            formObj.setWorkoutDateMillis(DateUtils.toUTCMidnightMillis(mDay));
            // The ID is boxed and passed to UserWorkout.show with the PriorityCache policy; the
            // result arrives through the promise callbacks that follow.
            Long deletedWorkoutId = new Long(formObj.getId());
            //pull workout obj from server

            UserWorkout.show(deletedWorkoutId, null,Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                @Override
                public void onDone(Object o) {
                    //create mFormObject

                    Bundle b = new Bundle();
                    // The done value is an Api.ApiResponse whose result is the fetched
                    // UserWorkout. A new form is built from it and given mDay's own millis rather
                    // than the UTC-midnight value.
                    Api.ApiResponse response = (Api.ApiResponse) o;
                    UserWorkout workout = (UserWorkout) response.getResult();
                    UserWorkoutFormObject mFormObject = new UserWorkoutFormObject(workout);
                    mFormObject.setWorkoutDateMillis(mDay.getMillis());

                    // LogWorkoutFragment receives the day under "date" and the form under
                    // "workoutForm".
                    b.putSerializable("date",mDay);
                    b.putSerializable("workoutForm",mFormObject);
                    // The log screen is opened through clearStackAndReplaceFragment under the
                    // tag_log_workout tag.
                    clearStackAndReplaceFragment(LogWorkoutFragment.class, b, true, getString(R.string.tag_log_workout));
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object o) {
                    // The callback can run after the fragment has lost its activity, so the
                    // activity is checked for null before the dialog is shown.
                    if (getMainActivity() != null) {
                        getMainActivity().getDialogModule().makeDialog("Failed to load workout","Network Error",null);
                    }
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {

                }
            });
        }
    }

    @Override
    public void actionBarForFragment(boolean isVisible) {
        super.actionBarForFragment(isVisible);
        // Restores the back caret whenever the action bar is set up for this fragment, not only in
        // onResume.
        showBackCaret();
    }

}
