/*
 * Shows a user's profile as a header view above a one-column grid whose rows each hold two cells
 * built by ProfileAdapter. The inner data source loads the user and the user's plan enrollments,
 * and the enrollments response then triggers a load of the plans they reference. Every request
 * start, resolution or data update calls back into the fragment's updateMainUi. That method
 * refreshes the header and adapter only once canShowData passes, and the adapter's change
 * notification rebuilds the grid. Cell clicks are routed by cell title to other fragments, and the
 * options menu offers an edit screen.
 */
package com.jallafen.android.common.fragments.userprof;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.adapters.profile.ProfileAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.plans.MyPlansFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ProfileItemCell;
import com.jallafen.android.common.views.user.UserProfileInformationHeaderView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Passes itself to the data source twice: once as the screen delegate that receives request
 * progress and once as the selection delegate.
 */
public class ProfileFragment extends AppFragment implements ProfileAdapter.OnClickListener, ScreenDataSourceAdapter.ScreenDataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate {

    /**
     * Checked for null in updateMainUi; while it is null, neither the header nor the adapter is
     * refreshed.
     */
    @PIView
    private UserProfileInformationHeaderView userProfileInformationHeaderView;

    /**
     * Chooses whose profile is loaded, because its id goes to the data source; onCreate falls back
     * to the cached user when it is null, and onDestroy clears it.
     */
    @PIArg
    private UserInfoObject mUser;

    /**
     * Created in setupGrid and dereferenced without a null check in updateMainUi and onClick, so
     * those paths need setupGrid to have run first.
     */
    private ProfileAdapter profileAdapter;

    /**
     * Null until onViewCreated, so updateMainUi returns immediately before then.
     */
    private ProfileDataSource dataSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_user_profile;
        // With no user supplied, the screen shows the user held in UserInfoCache.
        if (mUser == null) mUser = UserInfoCache.getSharedInstance().getData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation dataSource is still null here, so this call does nothing; if the view
        // is re-created it repaints from the data source already held.
        updateMainUi();
        // Loading starts about 10 ms later from the constructor's posted Runnable, not
        // synchronously.
        dataSource = new ProfileDataSource(getContext(), mUser.getId(), this, this);
    }

    // ---------------------------------------------------------------------------------------------
    // Screen Data Source Delegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void didStartRequest(ScreenDataSourceAdapter screenDataSourceAdapter, String source) {
        // Every delegate callback repaints the same way; updateMainUi's canShowData gate keeps
        // partly loaded states off the screen.
        updateMainUi();
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter screenDataSourceAdapter, String source) {
        updateMainUi();
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter screenDataSourceAdapter, String source) {
        updateMainUi();
    }

    // ---------------------------------------------------------------------------------------------
    // Selection Delegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void selected(String source, String model, String action) {

    }

    // ---------------------------------------------------------------------------------------------
    // Private Methods
    // ---------------------------------------------------------------------------------------------

    protected void updateMainUi() {
        // userPlans and plans start as empty lists, so at first this waits only for the user to
        // arrive from the cache or the network.
        if (dataSource == null || !dataSource.canShowData()) {
            return;
        }

        // The adapter refresh sits inside the header check, so a missing header also skips the
        // grid update.
        if (userProfileInformationHeaderView != null) {
            userProfileInformationHeaderView.refresh(dataSource.getUser());
            profileAdapter.refresh(dataSource.getUser(), dataSource.getPlans());
            // The observer registered in setupGrid reacts to this by rebuilding every row of the
            // grid.
            profileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Configures the grid as a single column with no default margins. The rows added later are
     * horizontal layouts, which is how two cells appear side by side.
     */
    @PIMethod(id = R.id.userProfileGrid)
    private void setupGrid(final GridLayout userProfileGrid) {
        userProfileGrid.setColumnCount(1);
        userProfileGrid.setBackgroundColor(getResources().getColor(R.color.settings_bg));
        userProfileGrid.setUseDefaultMargins(false);


        // Built here rather than in onCreate because the observer must capture this particular
        // grid instance to rebuild it.
        profileAdapter = new ProfileAdapter();
        // Both a change and an invalidation rebuild the grid from scratch; no incremental updates
        // are made.
        profileAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                setupProfile(userProfileGrid);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();

                setupProfile(userProfileGrid);
            }
        });
        profileAdapter.setOnClickListener(this);

        // Builds the initial rows from whatever the new adapter reports before any data has
        // arrived.
        setupProfile(userProfileGrid);
    }

    @PIMethod
    private void setupProfile(final GridLayout userProfileGrid) {

        Activity mActivity = getActivity();
        // getActivity is null while detached; building views then would need a context that is not
        // available, so the rebuild is skipped.
        if (mActivity == null) return;

        // Clears earlier rows so that each rebuild does not append duplicates.
        userProfileGrid.removeAllViews();

        userProfileGrid.setUseDefaultMargins(false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Each image is half the screen width minus dip(40). For example, a 1080 px wide screen
        // with dip(40) returning 120 gives 540 - 120 = 420.
        float width = displayMetrics.widthPixels / 2.0f - DeviceInfo.dip(40, userProfileGrid.getContext());


        // Steps by two so that each row takes positions i and i+1. With a count of 5, rows start
        // at 0, 2 and 4, and the last row holds item 4 plus a filler.
        for (int i = 0; i < profileAdapter.getCount(); i += 2) {

            LinearLayout linearLayout = new LinearLayout(getActivity());
            // MATCH_PARENT dimensions are wrapped in GridLayout params so that the row can be
            // added to the grid.
            GridLayout.LayoutParams rowParams = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.setLayoutParams(rowParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Equal weights split the row into two equal halves.
            cellParams.weight = 1;

            // Passing null as the convert view creates a fresh cell on every rebuild; no views are
            // recycled.
            ProfileItemCell column1 = profileAdapter.getView(i, null, userProfileGrid);
            linearLayout.addView(column1, cellParams);
            // The height is 3/4 of the width, truncated to int, so the example width of 420 gives
            // 420 by 315.
            column1.setImageDimens((int) width, (int) (width * .75));

            LinearLayout.LayoutParams lastCellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lastCellParams.weight = 1;

            // True only when position i+1 exists, meaning this row has a second real item.
            if (i < profileAdapter.getCount() - 1) {
                ProfileItemCell column2 = profileAdapter.getView(i + 1, null, userProfileGrid);
                linearLayout.addView(column2, lastCellParams);
                column2.setImageDimens((int) width, (int) (width * .75));
            } else {
                // An empty view with the same weight keeps a lone last cell at half width instead
                // of letting it stretch across the row.
                View column3 = new View(userProfileGrid.getContext());
                linearLayout.addView(column3, lastCellParams);
            }

            userProfileGrid.addView(linearLayout);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Fragment Life Cycle
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // The title and bottom bar are reapplied on each resume because other screens may have
        // changed them.
        showBackCaret(getString(R.string.profile_title));
        getMainActivity().hideBottomBar();

        // [Google Tag Manager]
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Pushes a screenView event with a fixed screen name on every resume, including returns
        // from child screens.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileFragment"));
    }


    // ---------------------------------------------------------------------------------------------
    // Profile Adapter Delegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onClick(int position, ProfileItemCell item) {
        // Routing compares the displayed title with localized strings, so changing those string
        // resources changes which branch a cell takes. "Activity" is compared as a literal.
        String title = item.getProfileItem().getTitle();

        // Titles with no destination return without navigating.
        if (title.equals(getString(R.string.progress_photos))) {
            //todo implement when needed
            return;
        } else if (title.equals(getString(R.string.workout_plan))) {
            // Whether the user follows plans is judged from the loaded plans list, not from the
            // enrollments. The list is empty whenever the user has no enrollments or the plans
            // request has not yet succeeded.
            Boolean isFollowingPlans = dataSource.getPlans().size() > 0;
            if (isFollowingPlans) {
                // Another user's plans open only if that profile is not private; otherwise the tap
                // does nothing. This reads the inner class's user field directly.
                if (profileAdapter.isShowingAppUser() || !dataSource.user.isPrivate()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ShowBack", true);
                    bundle.putLong("userId", dataSource.getUser().getUserId());
                    replaceFragment(UserPlansFragment.class, bundle, true, getString(R.string.tag_plans));
                }
            } else {
                // With no plans, only the app's own user is sent to their plan list; for any other
                // profile the tap is ignored.
                if (profileAdapter.isShowingAppUser()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ShowBack", true);
                    replaceFragment(MyPlansFragment.class, bundle, true, getString(R.string.tag_plans));
                }
            }
        } else if (title.equals(getString(R.string.badges))) {
            replaceFragment(ProfileBadgesFragment.class, null, true, getString(R.string.tag_badges));
        } else if (title.equals(getString(R.string.challenges))) {
            //todo implement when needed
            return;
        } else if (title.equals(getString(R.string.goals))) {
            //todo implement when needed
            return;
        } else if (title.equals(getString(R.string.battles))) {
            //todo implement when needed
            return;
        } else if (title.equals("Activity")) {
            // The Activity web screen gets its arguments from mUser.getActivityIntent(), and its
            // back-stack tag combines "Activity" with the web tag.
            replaceFragment(WebFragment.class, mUser.getActivityIntent(), true, "Activity" + getString(R.string.tag_web));
        } else if (title.equals(getString(R.string.groups))) {
            //todo implement when needed
            return;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // View controller actions
    // ---------------------------------------------------------------------------------------------

    @Override
    public void actionBarForFragment(boolean animated) {
        super.actionBarForFragment(animated);
        // Restores the back caret with the stored title only on the non-animated path.
        if (!animated) showBackCaret(mTitle);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If onCreate runs again with mUser still null, it falls back to the cached user.
        mUser = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Edit item is added only when the drawer is closed, so an open drawer hides it.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(Menu.NONE, R.id.edit, Menu.NONE, getString(R.string.edit)).setIcon(R.drawable.ic_wrench).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.edit: {
                onMenuItemClickEdit();
                handled = true;
                break;
            }

        }
        // Only the edit item is handled here; every other item goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private void onMenuItemClickEdit() {
        // The edit screen receives no arguments.
        replaceFragment(ProfileEditFragment.class, null, true, getString(R.string.tag_edit_profile));
    }

    /**
     * A non-static inner class, so it can reach the fragment. It tracks three requests with the
     * base class's loading, loaded and failed markers, keyed by the bit constants below, and
     * exposes the results to updateMainUi.
     */
    private class ProfileDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        private User user;
        /**
         * Starts empty rather than null, so canShowData does not block on the enrollments.
         */
        private List<UserPlan> userPlans = new ArrayList<>();
        /**
         * Starts empty, and stays empty when there are no enrollments, so canShowData does not
         * block on the plans.
         */
        private List<Plan> plans = new ArrayList<>();
        private Long userId;

        /**
         * Distinct single-bit values (1, 2 and 4) used as keys for the base class's request-state
         * markers.
         */
        private static final int DATA_SOURCE_REQUEST_USER = 0x01;
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 0x02;
        private static final int DATA_SOURCE_REQUEST_PLANS = 0x04;


        public ProfileDataSource(Context context, Long userId, ScreenDataSourceDelegate sourceDelegate, SelectionDelegate selectionDelegate) {
            super(context, sourceDelegate, selectionDelegate);
            this.userId = userId;
            Runnable requestRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The delay is posted on a Handler for the current thread's looper. Deferring the
            // requests lets the fragment assign dataSource before any callback reaches
            // updateMainUi, which would otherwise return early on a null field.
            new Handler().postDelayed(requestRunnable, 10);
        }


        // ---------------------------------------------------------------------------------------------
        // ScreenDataSourceAdapter Implementation Accessors
        // ---------------------------------------------------------------------------------------------

        public User getUser() {
            return user;
        }

        /**
         * Returns the held list itself, so callers see whatever the last plans response stored.
         */
        public List<Plan> getPlans() { return plans; }

        // ---------------------------------------------------------------------------------------------
        // Private Methods
        // ---------------------------------------------------------------------------------------------

        private void requestData() {
            // The user and enrollment loads are independent and start together; the plans load is
            // started later by the enrollments response.
            requestUser();
            requestUserPlans();
        }

        private void requestUser() {
            // Skips the call while a user request is in flight. The flag is set only in onBegan,
            // so it guards only after that callback has run.
            if (isLoading(DATA_SOURCE_REQUEST_USER)) return;

            User.getUser(userId, true, new Api.ApiCallback<User, String>() {
                @Override
                public void onCached(User object) {
                    // A cached user is applied and reported as an update without touching the
                    // loading, loaded or failed markers.
                    if (object != null) {
                        processUserResponse(object);
                        notifyDelegateDataUpdated("user");
                    }

                }

                @Override
                public void onBegan() {
                    setLoading(DATA_SOURCE_REQUEST_USER);
                    clearLoaded(DATA_SOURCE_REQUEST_USER);
                    clearFailed(DATA_SOURCE_REQUEST_USER);
                    notifyDelegateRequestStarted("user");
                }

                @Override
                public void onResolved(String error, User object) {
                    // Loading is cleared before checking the outcome, so a failed request can be
                    // retried.
                    clearLoading(DATA_SOURCE_REQUEST_USER);
                    if (error == null && object != null) {
                        setLoaded(DATA_SOURCE_REQUEST_USER);
                        processUserResponse(object);
                        notifyDelegateDataUpdated("user");
                    } else {
                        // On failure the user field keeps any value stored earlier, such as a
                        // cached one, so the screen can still render.
                        setFailed(DATA_SOURCE_REQUEST_USER);
                    }

                    // Resolution is reported on both success and failure so that the fragment can
                    // repaint either way.
                    notifyDelegateRequestResolved("user");
                }
            });

        }

        private void requestUserPlans() {
            if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) return;

            // Unlike requestUser, the markers are set before the call is made, so a second call is
            // blocked immediately.
            setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);
            notifyDelegateRequestStarted("userPlans");

            // No filter parameters are sent; the response is read with the PriorityCache policy.
            UserPlan.index(null, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback<Api.ApiResponse<List<UserPlan>>>() {
                        @Override
                        public void onDone(Api.ApiResponse<List<UserPlan>> response) {
                            setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                            List<UserPlan> userPlans = response.getResult();
                            // Storing the enrollments chains into requestPlans before the update
                            // below is reported, so the plans request starts first.
                            processUserPlansResponse(userPlans);
                            notifyDelegateDataUpdated("userPlans");
                        }
                    }).fail(new FailCallback<Api.ApiResponse>() {
                @Override
                public void onFail(Api.ApiResponse response) {
                    // On failure the enrollments and plans keep their previous values, and no
                    // plans request is made.
                    setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                }
            }).always(new AlwaysCallback<Api.ApiResponse<List<UserPlan>>, Api.ApiResponse>() {
                @Override
                public void onAlways(Promise.State state, Api.ApiResponse<List<UserPlan>> response, Api.ApiResponse rejected) {
                    // Runs after both success and failure, so loading is always cleared and
                    // resolution is always reported.
                    clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                    notifyDelegateRequestResolved("userPlans");
                }
            });
        }

        private void requestPlans() {
            if (isLoading(DATA_SOURCE_REQUEST_PLANS)) return;


            // Guava's transform returns a lazy view over the current userPlans list, applying
            // getWorkoutPlanId each time the view is iterated.
            Collection<Long> planIds = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                @Override
                public Long apply(UserPlan input) {
                    return input.getWorkoutPlanId();
                }
            });

            // With no enrollments nothing is requested and no plans markers change.
            if (planIds != null && planIds.size() >= 1) {
                Map<String, Object> params = new HashMap<>();
                // Sends the plan ids as one comma-separated value; for example, ids 12 and 40
                // become "12,40".
                params.put("with_ids", Joiner.on(",").join(planIds));


                setLoading(DATA_SOURCE_REQUEST_PLANS);
                clearLoaded(DATA_SOURCE_REQUEST_PLANS);
                clearFailed(DATA_SOURCE_REQUEST_PLANS);
                notifyDelegateRequestStarted("plans");


                Plan.index(params, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback<Api.ApiResponse<List<Plan>>>() {
                            @Override
                            public void onDone(Api.ApiResponse<List<Plan>> response) {
                                // Only a successful response marks the plans as loaded.
                                setLoaded(DATA_SOURCE_REQUEST_PLANS);

                                List<Plan> plans = response.getResult();
                                processPlansResponse(plans);
                                notifyDelegateDataUpdated("plans");
                            }
                        }).fail(new FailCallback<Api.ApiResponse>() {
                    @Override
                    public void onFail(Api.ApiResponse response) {
                        // Leaves the previous plans list in place, so onClick still sees the
                        // earlier count.
                        setFailed(DATA_SOURCE_REQUEST_PLANS);
                    }
                }).always(new AlwaysCallback<Api.ApiResponse<List<Plan>>, Api.ApiResponse>() {
                    @Override
                    public void onAlways(Promise.State state, Api.ApiResponse<List<Plan>> response, Api.ApiResponse rejected) {
                        // Clears loading and reports resolution after both outcomes.
                        clearLoading(DATA_SOURCE_REQUEST_PLANS);
                        notifyDelegateRequestResolved("plans");
                    }
                });
            } else {
                // Simulate an empty response
                processPlansResponse(new ArrayList<Plan>());
            }

        }

        // ---------------------------------------------------------------------------------------------
        // Responses
        // ---------------------------------------------------------------------------------------------

        private void processUserResponse(User user) {
            // Replaces the user wholesale, whether it comes from the cache or from a fresh
            // response.
            this.user = user;
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            this.userPlans = userPlans;
            // Plans depend on the enrollment ids, so they can be requested only once enrollments
            // are stored.
            requestPlans();
        }

        private void processPlansResponse(List<Plan> plans) {
            // Replaces the list, so references obtained earlier through getPlans keep the old
            // contents.
            this.plans = plans;
        }

        // ---------------------------------------------------------------------------------------------
        // ScreenDataSourceAdapter Implementation
        // ---------------------------------------------------------------------------------------------

        @Override
        protected void generateViewModelDebounced() {

        }

        @Override
        public Boolean canShowData() {
            // Gates updateMainUi; the null checks also cover any null result stored from a
            // response.
            return user != null && userPlans != null && plans != null;
        }

        @Override
        public void selected(String source, String model, String action) {
            // Forwards selections to the selection delegate given to the constructor, which here
            // is the fragment.
            super.notifySelectionDelegate(source, model, action);
        }

        @Override
        public int getCount() {
            if (!canShowData()) {
                return 0;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

    }
}
