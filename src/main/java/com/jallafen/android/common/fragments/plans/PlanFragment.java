/*
 * Shows one workout plan as a column of list headers (plan image, summary cell, a grid of
 * objectives, an optional description and a section title) above an expandable list of the plan's
 * workouts grouped by their group id, and offers Start or Stop in the action bar. The inner
 * PlanAdapter fetches the plan and the user's plans with promise-based API calls and only holds
 * the results; the list itself is driven by a WorkoutsAdapter built in showContent. updateMainUi
 * builds the content only once canShowData reports that both responses are present, and the menu
 * shows Stop when one of the user's plans refers to this plan and Start otherwise. Tapping a
 * workout, the description or Start opens another fragment with a Bundle, while stopping deletes
 * the user plan and replaces the adapter so that both requests run again.
 */
package com.jallafen.android.common.fragments.plans;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.HorizontalTwoTextView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class PlanFragment extends ContentFragment implements ExpandableListView.OnChildClickListener {

    private static final String TAG = PlanFragment.class.getSimpleName();
    @PIView
    private ExpandableListView listView;
    @PIArg
    private Object planIdOrSlug;
    private boolean isLoadingData;
    /**
     * Every header added by showContent is recorded here so that the next call can remove them
     * first; without this, each data update would stack another full set of headers above the
     * list.
     */
    private List<View> headerViews = new ArrayList<View>();
    /**
     * getDetailGroup fills this from the default display before findLongestLength and the
     * objective cells read it, so the grid code relies on that call order.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private int screenWidth;
    /**
     * App Indexing client built in onCreate and disconnected in onDestroy; getAction builds the
     * matching Action for a plan.
     */
    private GoogleApiClient mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the base class sees it while it creates itself.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.workout_plan);
        mLayout = R.layout.fragment_plan;
        // Built once per fragment instance and released in onDestroy, so its lifetime follows the
        // fragment rather than the view.
        mClient = new GoogleApiClient.Builder(getContext()).addApi(AppIndex.API).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mClient.disconnect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();

        // Each resume, including a return from a child screen, pushes another screenView event
        // into the Tag Manager data layer.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf(
                "screenName", "PlanFragment"));
    }

    @Override
    public void actionBarForFragment(boolean homeIsBackArrow) {
        super.actionBarForFragment(homeIsBackArrow);

        // When the base setup does not use the back arrow as home, the caret is still shown, so
        // this screen always offers a way back.
        if( !homeIsBackArrow ) {
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu stays empty until both the plan and the user's plans have loaded, because Start
        // and Stop depend on both; showContent calls invalidateOptionsMenu to rebuild it once they
        // have.
        if (adapter != null && adapter.canShowData()) {
            if (!getMainActivity().isDrawerOpen() && !isShowingLoad()) {
                // A non-null user plan means a user plan whose workout plan id equals this plan's
                // id was found, so the plan is already running and only Stop is offered.
                if (((PlanAdapter) adapter).getUserPlan() != null) {
                    MenuItem stop = menu.add(Menu.NONE, R.id.stop, Menu.NONE, getString(R.string.stop));
                    stop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    MenuItem start = menu.add(Menu.NONE, R.id.start, Menu.NONE, getString(R.string.start));
                    start.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }

                // Clicks on the item just added are routed through PowerMenu to this fragment,
                // with the activity passed as context.
                PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.plan_not_found);

        // The adapter outlives the view, so on a rebuilt view the loaded data is drawn at once;
        // only the first creation makes a new adapter, which begins fetching by itself.
        if (adapter == null) {
            adapter = new PlanAdapter(listView.getContext(), PlanFragment.this, PlanFragment.this, planIdOrSlug);
        } else {
            updateMainUi();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickStart() {
        if (adapter.canShowData()) {
            Plan plan = ((PlanAdapter) adapter).getPlan();

            // Because of short-circuiting, a premium plan never reaches the first
            // canPerformActionWithLoggedIn call; it can proceed only if a user is logged in and
            // the authentication-and-network check passes.
            if ((!plan.getIsPremium() && canPerformActionWithLoggedIn()) || (UserInfoCache.isLoggedIn() && canPerformActionWithAuthenticationAndNetwork())) {
                Bundle b = new Bundle();
                // The plan's numeric id is sent even when this screen was opened by slug, so the
                // start screen always receives an id.
                b.putLong("planIdOrSlug", plan.getPlanId());

                replaceFragment(PlanStartFragment.class, b, true, getString(R.string.tag_start_plan));
            } else {
                // The result is ignored here; the login check runs again only for a logged-out
                // user, for example on a premium plan, where the first clause skipped it.
                if (!UserInfoCache.isLoggedIn()) {
                    canPerformActionWithLoggedIn();
                }
            }
        }
    }

    @PIMenuMethod
    private void onMenuItemClickStop() {
        if (adapter.canShowData()) {
            final Plan plan = ((PlanAdapter) adapter).getPlan();

            // Free plans go straight to the confirmation dialog, while premium plans must first
            // pass the authentication-and-network check.
            if (!plan.getIsPremium() || canPerformActionWithAuthenticationAndNetwork()) {
                getMainActivity().getDialogModule().makeQuestion(getString(R.string.stop_plan_message), getString(R.string.stop_plan_title), getString(R.string.yes), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read when the user confirms, not when the menu was built, so it uses the
                        // adapter's current user plan.
                        UserPlan userPlan = ((PlanAdapter) adapter).getUserPlan();

                        // The callbacks below may run after the fragment has left its activity,
                        // which is why each one checks getMainActivity() before touching the UI.
                        UserPlan.delete(userPlan.getUserPlanId()).done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                // On success the new adapter starts its own delayed requests, and
                                // the data it reports later rebuilds the screen and flips the menu
                                // back to Start.
                                if (getMainActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.workout_plan_stop_success), Toast.LENGTH_SHORT).show();

                                    // Recreate the adapter so the plan and user plans are requested again.
                                    adapter = new PlanAdapter(listView.getContext(), PlanFragment.this, PlanFragment.this, planIdOrSlug);

                                    // Notify listeners that the user plans changed
                                    Messenger.getInstance().trigger("models::user::plans::refreshed");
                                }
                            }
                        }).fail(new FailCallback() {
                            @Override
                            public void onFail(Object rejection) {
                                if (getMainActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.workout_plan_stop_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).always(new AlwaysCallback() {
                            @Override
                            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                if (getMainActivity() != null) {
                                    // Runs after either success or failure, so the loading state
                                    // is cleared whichever way the delete ended.
                                    setShowLoad(false);
                                }
                            }
                        });
                    }
                }, null);
            }
        }
    }

    /* Expandable List View */

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The list's adapter is the WorkoutsAdapter set in showContent, not the fragment's
        // PlanAdapter.
        WorkoutsAdapter groupAdapter = (WorkoutsAdapter) listView.getExpandableListAdapter();
        // The group at a display position is its map key (the workout group id), so, for keys 1
        // and 3, position 1 gives key 3.
        int groupId = (int) groupAdapter.getGroup(groupPosition);
        // Looked up by key rather than by position; the child position then indexes that group's
        // list in the order the workouts arrived, the same order that numbers them Day 1, Day 2
        // and so on.
        List<PlanWorkout> groupList = groupAdapter.getGroupList(groupId);
        PlanWorkout planWorkout = groupList.get(childPosition);
        Plan plan = ((PlanAdapter) adapter).getPlan();

        Bundle b = new Bundle();
        // The workout screen receives both ids, with the plan id taken from the loaded plan.
        b.putLong("planId", plan.getPlanId());
        b.putLong("planWorkoutId", planWorkout.getPlanWorkoutId());

        replaceFragment(PlanWorkoutFragment.class, b, true, getString(R.string.tag_select_workout));

        return true;
    }

    /* Base Overrides */

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // The base update runs first, and the content is built only when both responses are
        // present; otherwise the list stays as it is.
        if (adapter != null && adapter.canShowData()) {
            showContent();
        }
    }

    /**
     * Can run several times, once per data update or view rebuild, so it tears down and rebuilds
     * every header on each call.
     */
    private void showContent() {
        if (contentPanelView != null && adapter != null && adapter.canShowData()) {
            Plan plan = ((PlanAdapter) adapter).getPlan();

            for (View view : headerViews) {
                listView.removeHeaderView(view);
            }
            headerViews = new ArrayList<View>();

            listView.setBackgroundResource(android.R.color.white);

            // The image is sized to a fixed 32:27 ratio of the screen width; for example, 1080 px
            // wide gives 1080 × 27 / 32 = 911.25, cast to 911 px high.
            float width = (float) listView.getContext().getResources().getDisplayMetrics().widthPixels;
            float height = width * (27.0f / 32.0f);

            //Image
            StateImageView imageView = new StateImageView(listView.getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) height));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY)
                    .resize((int) width, (int) height)
                    .setError(R.drawable.default_image_lg)
                    .setPlaceHolder(R.drawable.default_image_lg)
                    .setImage(plan.getLargePlanImage())
                    .load();

            headerViews.add(imageView);
            listView.addHeaderView(imageView);
            //Group

            GroupCell groupCell = new GroupCell(listView.getContext(), R.layout.view_detail_cell);
            groupCell.setDetailPlanObject(plan);
            groupCell.setPressStateDisabled(true);
            groupCell.setClickable(true);
            // Removes the default expand indicator from every week group.
            listView.setGroupIndicator(null);

            headerViews.add(groupCell);
            listView.addHeaderView(groupCell);

            // Detail Group (Objectives)

            final LinearLayout detailGroup = getDetailGroup();
            headerViews.add(detailGroup);
            listView.addHeaderView(detailGroup);

            // 8 dp converted to pixels, used as padding on all four sides of the description.
            int dip = DeviceInfo.dip(8, getMainActivity());

            // Plan Description
            int maxLines = 4;
            final String planDescription = plan.getPlanDescription();

            // The description header is added only for a non-empty description, so the header
            // count differs between plans.
            if (StringUtils.stringNotNullOrEmpty(planDescription)) {
                TextView planDetails = new TextView(listView.getContext());

                headerViews.add(planDetails);
                listView.addHeaderView(planDetails);
                planDetails.setTextColor(getResources().getColor(R.color.exercise_detail_grey));

                planDetails.setPadding(dip, dip, dip, dip);
                planDetails.setText(Html.fromHtml(plan.getPlanDescription()));
                // At most four lines show here; the full text opens in PlanDescriptionFragment
                // when the text is tapped.
                planDetails.setMaxLines(maxLines);

                // Onclick for description -- go to description view
                final Bundle args = new Bundle();
                args.putString("Description", planDescription);
                args.putString("Title", plan.getName());

                planDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replaceFragment(PlanDescriptionFragment.class, args, true, getString(R.string.plan_description_filler));
                    }
                });
            }

            // Included Workout
            TypefacedTextView textView = new TypefacedTextView(getMainActivity());
            textView.setText(R.string.included_workouts);
            textView.setTextSize(14);
            textView.setFontName(getResources().getString(R.string.font_roboto_light));
            textView.setTextColor(getResources().getColor(R.color.workout_day_header_color));

            // Left padding is twice the rest, for example 10 dp on the left and 5 dp elsewhere.
            int pad = DeviceInfo.dip(5, getMainActivity().getBaseContext());
            textView.setPadding(pad * 2, pad, pad, pad);
            textView.setBackgroundColor(getResources().getColor(R.color.section_header_light_color));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.LEFT);
            headerViews.add(textView);
            listView.addHeaderView(textView);

            // List
            ExpandableListAdapter adapter = new WorkoutsAdapter(plan.getWorkouts());
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(this);

            // Loading and error panels are hidden only here, so they stay as the base class left
            // them until both responses are present.
            loadingPanelView.setVisibility(View.GONE);
            errorPanelView.setVisibility(View.GONE);
            contentPanelView.setVisibility(View.VISIBLE);

            Activity activity = getActivity();

            if (activity != null) {
                // Rebuilds the action bar menu now that canShowData holds, which is when Start or
                // Stop first appears.
                activity.invalidateOptionsMenu();
            }

        }
    }

    /**
     * Lays the objectives out as a grid: every cell gets the width of the widest objective, and as
     * many cells as fit across the screen share each row with equal weight.
     */
    private LinearLayout getDetailGroup() {
        Plan plan = ((PlanAdapter) adapter).getPlan();
        LinearLayout detailGroup = new LinearLayout(getActivity());
        detailGroup.setOrientation(LinearLayout.VERTICAL);
        detailGroup.setClickable(true);
        int pad = DeviceInfo.dip(5, getActivity());
        detailGroup.setPadding(pad, pad, pad, pad);

        List<String> objectives = plan.getObjectives();
        int cellWidth = 0;
        int numRows;   // how many across
        LinearLayout.LayoutParams rowParms;
        LinearLayout.LayoutParams childParms;
        LinearLayout linearLayoutOne;
        double difference = 0;
        MainActivity mainActivity = getMainActivity();
        // Without an activity the screen width cannot be read, so only the empty, padded vertical
        // layout is returned.
        if (mainActivity != null) {
            Display dispay = mainActivity.getWindowManager().getDefaultDisplay();
            dispay.getMetrics(metrics);
            screenWidth = metrics.widthPixels;

            cellWidth = findLongestLength(objectives);
            // Both operands are ints, so the division already truncates; for example, a 1080 px
            // screen with 250 px cells gives 4 cells per row.
            numRows = (int) Math.floor(screenWidth / cellWidth);

        /* create linearLayouts on the fly, but set them apart to add views into later */
            linearLayoutOne = new LinearLayout(getMainActivity());
            rowParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int rowNum = 0;

            // Null objectives are skipped entirely, so they take no cell and do not advance the
            // row count.
            for (int i = 0; i < objectives.size(); i++) {
                // make this row a horizontal linearLayout, with rowParms layout parameters
                if (i == 0) {
                    linearLayoutOne.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayoutOne.setLayoutParams(rowParms);
                    detailGroup.addView(linearLayoutOne);
                }

                TypefacedTextView groupItemTxt = new TypefacedTextView(getMainActivity());
                String str = null;

                if (objectives.get(i) != null) {
                    str = objectives.get(i).trim();

                    groupItemTxt.setText(str);

                    Drawable img = getCheckmarkDrawable();

                    groupItemTxt.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

                    groupItemTxt.setPadding(8, 0, 8, 0);
                    groupItemTxt.setSingleLine(true);

                    // A plain pixel count carries no MeasureSpec mode bits, which is the
                    // UNSPECIFIED mode, so the text is measured at its natural single-line width.
                    groupItemTxt.measure(screenWidth, metrics.heightPixels);

                    groupItemTxt.setGravity(Gravity.LEFT);
                    childParms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                    childParms.gravity = Gravity.LEFT;

                    // Once a row holds numRows cells, the next objective starts a new row and
                    // counts as that row's first cell.
                    if (rowNum < numRows) {
                        linearLayoutOne.addView(groupItemTxt, childParms);
                        rowNum++;
                    } else {

                        // For example, with 3 per row and 5 objectives, the fourth objective
                        // starts row two, which ends holding 2 cells with rowNum at 2.
                        rowNum = 0;
                        linearLayoutOne = new LinearLayout(getMainActivity());
                        linearLayoutOne.setOrientation(LinearLayout.HORIZONTAL);

                        linearLayoutOne.setLayoutParams(rowParms);
                        detailGroup.addView(linearLayoutOne);

                        linearLayoutOne.addView(groupItemTxt, childParms);
                        rowNum++;
                    }

                }

            } // end for loop

            // The number of empty slots left in the last row; for 3 per row and 2 used, this is 1.
            difference = numRows - rowNum;

            // Weighted blank views fill the last row so its cells keep the same width as those in
            // the full rows above.
            if (difference > 0) {
                for (int j = (int)difference; j > 0; j--) {
                    View view = new View(getMainActivity());
                    view.setPadding(8, 0, 8, 0);

                    childParms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    childParms.gravity = Gravity.LEFT;

                    linearLayoutOne.addView(view, childParms);
                }
            }

        }
        return detailGroup;
    }

    /**
     * Returns the widest measured objective cell, counting text, checkmark and padding, plus 10
     * px; the addition also keeps the caller's divisor positive when every objective is null or
     * the list is empty.
     */
    private int findLongestLength(List<String> objectives) {
        int cellWidth = 0;
        TypefacedTextView groupItemTxt;
        LinearLayout.LayoutParams childParms;
        for (int i = 0; i < objectives.size(); i++) {

            groupItemTxt = new TypefacedTextView(getMainActivity());
            String str = null;
            if (objectives.get(i) != null) {
                str = objectives.get(i).trim();

                groupItemTxt.setText(str);

                  /* use the checkmark drawable from the mask */

                Drawable img = getCheckmarkDrawable();

                groupItemTxt.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

                groupItemTxt.setPadding(8, 0, 8, 0);
                groupItemTxt.setSingleLine(true);

                // Measured the same way as the cells in getDetailGroup, so the width found here
                // matches the cells that are drawn; it reads screenWidth and metrics, which the
                // caller must set first.
                groupItemTxt.measure(screenWidth, metrics.heightPixels);

                childParms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                childParms.gravity = Gravity.LEFT;

                if (groupItemTxt.getMeasuredWidth() > cellWidth) {
                    cellWidth = groupItemTxt.getMeasuredWidth();
                }
            }
        }

        // For example, a widest cell of 240 px becomes 250.
        cellWidth = cellWidth + 10;
        return cellWidth;
    }

    public Drawable getCheckmarkDrawable() {
        Drawable drawable = getResources().getDrawable(R.drawable.checkmark_mask);
        // SRC_ATOP keeps the mask's shape and transparency and paints its opaque pixels with
        // checkmark_color; each call loads the drawable again.
        drawable.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);

        return drawable;
    }

    /* App Indexing */

    public Action getAction(Plan plan) {
        Action result;

        // A null plan yields a null Action instead of throwing.
        if (plan == null) {
            result = null;
        } else {
            String title = plan.getName();
            String desc = plan.getPlanDescription();
            String appUrl = getContext().getPackageName();
            String url = "android-app://" + appUrl + "/http/workout-plans/" + plan.getSlug();
            Uri uri = Uri.parse(url);

            Thing object = new Thing.Builder()
                    .setName(title)
                    .setDescription(desc)
                    .setUrl(uri)
                    .build();

            result = new Action.Builder("http://schema.org/ViewAction")
                    .setObject(object)
                    .setActionStatus("http://schema.org/CompletedActionStatus")
                    .build();
        }

        return result;
    }

    /* Plan Adapter */

    private class PlanAdapter extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base class's per-request loading, loaded and failed flags; the plan and the
         * user's plans are tracked separately, so each one can be retried or reported on its own.
         */
        final private static int DATA_SOURCE_REQUEST_PLAN = 1;
        final private static int DATA_SOURCE_REQUEST_USER_PLANS = 2;

        private Plan plan;
        private List<UserPlan> userPlans;
        private Object planIdOrSlug;

        private UserPlan userPlan;

        /**
         * Starts fetching by itself, so every new PlanAdapter triggers both requests.
         */
        public PlanAdapter(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Object planIdOrSlug) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.planIdOrSlug = planIdOrSlug;

            // Request the data after a short delay.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // Posting to the current thread's looper defers the requests until after the
            // constructor returns, so the caller has already stored the new adapter before any
            // callback can reach the fragment.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }

        /* Properties */

        public Plan getPlan() {
            return plan;
        }

        public UserPlan getUserPlan() {
            return userPlan;
        }

        /* Request */

        private void requestData() {
            // Both requests run at the same time and may finish in either order; the process
            // methods handle both orders.
            requestPlan();
            requestUserPlans();
        }

        private void requestPlan() {
            // A second call while this request is in flight does nothing, which prevents duplicate
            // plan requests.
            if (!isLoading(DATA_SOURCE_REQUEST_PLAN)) {
                setLoading(DATA_SOURCE_REQUEST_PLAN);

                clearLoaded(DATA_SOURCE_REQUEST_PLAN);
                clearFailed(DATA_SOURCE_REQUEST_PLAN);

                // The plan is requested by id or slug, whichever this adapter holds at the moment.
                Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
                    @Override
                    public void onDone(Object resolved) {
                        // Success reports data updated and then, through the always block, request
                        // resolved; failure only marks the request as failed and reports it
                        // resolved, leaving any earlier plan in place.
                        clearLoading(DATA_SOURCE_REQUEST_PLAN);
                        setLoaded(DATA_SOURCE_REQUEST_PLAN);

                        Api.ApiResponse response = (Api.ApiResponse) resolved;
                        Plan plan = (Plan) response.getResult();

                        processPlanResponse(plan);

                        notifyDelegateDataUpdated("plan");
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        setFailed(DATA_SOURCE_REQUEST_PLAN);
                    }
                }).always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        clearLoading(DATA_SOURCE_REQUEST_PLAN);

                        notifyDelegateRequestResolved("plan");
                    }
                });
            }
        }

        private void requestUserPlans() {
            // Same in-flight guard as for the plan, keyed on the user-plans request.
            if (!isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                if (!isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                    setLoading(DATA_SOURCE_REQUEST_USER_PLANS);

                    clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                    clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

                    UserPlan.index(null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
                        @Override
                        public void onDone(Object resolved) {
                            setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                            Api.ApiResponse response = (Api.ApiResponse) resolved;
                            // Unchecked cast; the response result is taken to be a list of
                            // UserPlan.
                            List<UserPlan> userPlans = (List<UserPlan>) response.getResult();

                            processUserPlansResponse(userPlans);

                            notifyDelegateDataUpdated("userPlans");
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                        }
                    }).always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);

                            notifyDelegateRequestResolved("userPlans");
                        }
                    });
                }
            }
        }

        /* Process */

        private void processPlanResponse(Plan item) {
            // Runs on every plan load, replacing the plan and then rematching the user plans
            // against the plan's numeric id.
            this.plan = item;
            // Opened by slug, the screen learns the plan's (Long) id only here: the user plans are
            // matched again by it.
            this.planIdOrSlug = item.getPlanId();
            // If the user plans arrived first, they were matched against whatever the adapter held
            // then, possibly a slug, so they are matched again now.
            if (userPlans != null) {
                processUserPlansResponse(userPlans);
            }

            generateViewModel();
        }

        /**
         * Keeps the whole list and picks the first user plan whose workout plan id equals
         * planIdOrSlug; with no match, or before the plan has loaded when opened by slug, userPlan
         * stays null and Start is offered.
         */
        private void processUserPlansResponse(List<UserPlan> items) {
            this.userPlans = items;
            // Reset before the search so a plan that was stopped no longer matches a stale entry.
            this.userPlan = null;

            for (UserPlan userPlan : userPlans) {
                // equals also compares types, so a Long id never matches a slug string.
                if (userPlan.getWorkoutPlanId().equals(planIdOrSlug)) {
                    this.userPlan = userPlan;

                    break;
                }
            }

            generateViewModel();
        }

        /* ScreenDataSourceAdapter */

        @Override
        protected void generateViewModelDebounced() {
            // Views are refreshed only when both responses are present and a context still exists.
            if (canShowData() && getContext() != null) {
                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            // A failed user-plans request keeps this false, so the content is never built even
            // when the plan itself has loaded.
            return (plan != null && userPlans != null);
        }

        @Override
        public int getCount() {
            // Nothing is drawn through this adapter; it serves as the data holder, and the list
            // rows come from WorkoutsAdapter.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return plan;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        /* SelectionDelegate */

        @Override
        public void selected(String type, String group, String value) {
            // Selections are handed on unchanged to the selection delegate given to the
            // constructor, which is this fragment.
            super.notifySelectionDelegate(type, group, value);
        }
    }

    /* Workouts Adapter */

    private class WorkoutsAdapter extends
            PowerExpandableCollectionViewAdapter<TreeMap<Integer, List<PlanWorkout>>, List<PlanWorkout>, Integer, PlanWorkout, HeaderView, HorizontalTwoTextView> {
        /**
         * Groups workouts by the int value of their group id; for example, group ids 2, 1, 2 on
         * workouts a, b, c give 1 → [b] and 2 → [a, c].
         */
        public WorkoutsAdapter(List<PlanWorkout> planWorkouts) {
            super(HeaderView.class, HorizontalTwoTextView.class);

            // The comparator sorts keys in ascending order, so groups are shown in ascending group
            // id order whatever order the workouts came in.
            mMap = new TreeMap<Integer, List<PlanWorkout>>(new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            for (PlanWorkout planWorkout : planWorkouts) {
                Long groupId = planWorkout.getGroupId();

                // An existing list is extended in place; putting it back is harmless and also
                // stores new lists.
                List<PlanWorkout> planWorkoutsGroup = mMap.get(groupId.intValue());

                if (planWorkoutsGroup == null) {
                    planWorkoutsGroup = new ArrayList<PlanWorkout>();
                }

                planWorkoutsGroup.add(planWorkout);

                mMap.put(groupId.intValue(), planWorkoutsGroup);
            }
        }

        /**
         * The argument is a map key, the group id, not a display position; an unknown key returns
         * null.
         */
        public List<PlanWorkout> getGroupList(int groupIndex) {
            return mMap.get(groupIndex);
        }

        @Override
        public void setGroupViewData(int groupPosition, HeaderView v, Integer obj, boolean isExpanded) {
            // The label is built from the group id key, so ids 1 and 3 show as "Week 1" and "Week
            // 3" with nothing for a missing 2.
            v.setGroupMode(isExpanded, "Week " + obj);
            v.getGroupName().setTypeface(null, Typeface.BOLD);
        }

        @Override
        public void setChildViewData(int groupPosition, int childPosition, HorizontalTwoTextView v, PlanWorkout obj, boolean isLastChild) {
            // Day numbers count the position within the group from 1, not a value stored on the
            // workout.
            v.setTexts("Day " + (childPosition + 1) + ": ", obj.getName());
            v.getTextOne().setTypeface(null, Typeface.BOLD);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child can be selected, which is what lets onChildClick receive taps on workout
            // rows.
            return true;
        }
    }

}
