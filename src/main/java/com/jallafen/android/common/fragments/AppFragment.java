package com.jallafen.android.common.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.ShareActionProvider;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.activities.BackstackHandler;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuItem;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.KeyboardUtils;
import com.lorretor.android.util.NetworkUtils;

/**
 * Base class for the fragments within the app. It overrides some of the default behavior
 * of a fragment so that it works with the {@link DrawerLayoutModule}, and provides shared
 * helpers for the action bar, menus, child fragments and common alerts.
 */
public class AppFragment extends Fragment implements DrawerLayoutModule.ActionBarListener,
        SearchView.OnQueryTextListener,
        BackstackHandler {
    
    @PIArg(argName = "ShowBack")
    protected boolean showBack = false;

    @PIArg
    protected String mTitle = "";
    protected String mSearchHint;
    protected String mShareText;

    private boolean useArgs = false;
    protected int mLayout = 0;
    private boolean showLoad = false;
    private boolean showSearch = false;
    private boolean showShare = false;
    private boolean loadUserData = true;
    private ProgressBar mLoader;
    protected SearchView mSearchView;
    protected Handler handler = new Handler();
    protected boolean isSearchViewOpen = false;

    @PIMenuItem
    protected MenuItem search;
    protected Runnable mUserInfoRunnable;
    protected Runnable mUserPlansRunnable;
    protected Runnable mUserNotificationsRunnable;
    protected Runnable mUserSettingsRunnable;

    /**
     * Sets up the fragment and loads any settings before we inflate the view, so that
     * when the view is inflated, it will already have values set already.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before this runs, which is why ContentFragment calls setLoadArgs(true) ahead
        // of super.onCreate. Loading fills the @PIArg fields, such as showBack and mTitle, from
        // the arguments, so changing it later has no effect.
        if (useArgs) {
            Bundler.loadBundle(this, getArguments());
        }

        // Runs after the arguments load, so a title passed in the bundle wins. A null or empty
        // title falls back to the app name.
        if (mTitle == null || mTitle.length() < 1) {
            mTitle = getResources().getString(R.string.app_name);
        }

        // Subclasses may set mLayout and the show flags here. Both are read later, in onCreateView
        // and onCreateOptionsMenu.
        onCreateFragment();
        setHasOptionsMenu(true);
    }

    /**
     * This will run within onCreate before the layout is ready but after the arguments load from
     * the bundle. This way extending classes do not need to override onCreate.
     */

    protected void onCreateFragment() { }

    /**
     * Overridden inflater in order to have a PowerInflater get called from every fragment.
     */

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Make sure we defined the fragment layout
        if (mLayout == 0) {
            // A layout id of 0 means no subclass assigned mLayout before the view was created.
            throw new IllegalStateException("Fragment Must Define A Layout");
        }
        return PowerInflater.inflate(this, inflater.getContext(), mLayout);
    }

    /**
     * Callback from the {@link DrawerLayoutModule}. When the drawer is not open, the action bar
     * title and navigation are reset for this fragment.
     */
    @Override
    public void actionBarForFragment(final boolean isOpen) {

        if (!isOpen) {
            getActivity().getActionBar().setTitle(mTitle);
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActionBar().setDisplayShowTitleEnabled(true);

            if (showBack) {
                showBackCaret(mTitle);
            }
        }
    }

    /**
     * This will override the base method from Fragment so we can inject a progress loading bar,
     * a search view and a share action, depending on the fragment's settings.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the drawer is open, none of the loader, search or share items are added. They come
        // back on the next menu rebuild.
        if (!getMainActivity().isDrawerOpen()) {
            if (showLoad) {

                // The same ProgressBar is reused across menu rebuilds while showLoad stays true.
                // It is dropped when showLoad is false, so the next load gets a fresh one.
                if (mLoader == null) {
                    mLoader = new ProgressBar(getActivity());
                    int pad = DeviceInfo.dip(5, getActivity());
                    mLoader.setPadding(pad, pad, pad, pad);
                }

                menu.add(Menu.NONE, R.id.progressBar, Menu.NONE, getString(R.string.loading)).setActionView(mLoader)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else { mLoader = null; }


            if (showSearch) {

                // A new SearchView is built on every menu rebuild, so any earlier query text is
                // not carried over.
                mSearchView = new SearchView(getMainActivity());
                mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setQueryHint(mSearchHint);

                // Looks up platform-internal SearchView children by resource name. This relies on
                // the platform layout having views with these names.
                ImageView mag = (ImageView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
                mag.setImageResource(R.drawable.ic_search_glass);

                ImageView x = (ImageView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
                x.setImageResource(R.drawable.ic_search_cancel);

                AutoCompleteTextView textView = (AutoCompleteTextView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                textView.setTextColor(getResources().getColor(android.R.color.white));

                // The expand and collapse callbacks keep isSearchViewOpen in step with the action
                // view. Returning true lets the expand or collapse go ahead.
                search = menu.add(Menu.NONE, R.id.search, Menu.NONE, getString(R.string.search))
                        .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                            @Override
                            public boolean onMenuItemActionExpand(final MenuItem item) {
                                isSearchViewOpen = true;
                                onSearchAction(true);
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(final MenuItem item) {
                                isSearchViewOpen = false;
                                onSearchAction(false);
                                return true;
                            }
                        }).setIcon(R.drawable.ic_search_glass).setActionView(mSearchView);
                // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the search
                // view.
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                // The freshly built view starts collapsed, so the flag is reset to match.
                isSearchViewOpen = false;
            }

            if (showShare) {

                ShareActionProvider shareProvider = new ShareActionProvider(getActivity());

                ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getMainActivity());
                intentBuilder.setChooserTitle(getString(R.string.share_via));
                // mShareText is read only when the menu is built. A later change needs a menu
                // rebuild to reach the share intent.
                intentBuilder.setText(mShareText);
                intentBuilder.setType("text/plain");
                intentBuilder.setSubject("");
                Intent shareIntent = intentBuilder.getIntent();

                // setFlags replaces any flags already on the built intent. addFlags then adds to
                // that set.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareProvider.setShareIntent(shareIntent);

                menu.add(999, R.id.share, 0, getString(R.string.share))
                        .setActionProvider(shareProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Drops the menu item reference and cancels everything still posted to the handler, so
        // nothing queued runs against a torn-down menu.
        search = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subclasses assign these before onResume to receive the user data results. They are
        // released here with the fragment.
        mUserInfoRunnable = null;
        mUserPlansRunnable = null;
        mUserNotificationsRunnable = null;
        mUserSettingsRunnable = null;
    }

    /**
     * This will override the base method from Fragment so we can open the search view. This
     * way, all the fragments have their own search actions.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // An item with an action view reports the open through its expand listener instead.
        if (item.getItemId() == R.id.search && item.getActionView() == null) {
            onSearchAction(true);
        }

        // The search item is not reported as consumed here. The result still comes from super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // User data is requested on every resume unless a subclass calls setLoadUserData(false).
        if (loadUserData) {

            UserRequest.getUserData(mUserInfoRunnable, mUserPlansRunnable, mUserNotificationsRunnable, mUserSettingsRunnable);

        }

        if (getMainActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PowerInflater.nullOutViews(this);
    }

    /**
     * Will grab the app's {@link ActionBar}.
     */

    public ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Will grab the app's {@link MainActivity}.
     */

    public MainActivity getMainActivity() {
        // The host activity must be a MainActivity, or this cast throws. Returns null while the
        // fragment is detached.
        return (MainActivity) getActivity();
    }

    /**
     * Default back caret will show the title that is currently set for {@link AppFragment#mTitle}.
     */

    protected void showBackCaret() {
        showBackCaret(mTitle);
    }

    /**
     * Will show a back caret and change the title for the fragments.
     */

    protected void showBackCaret(String title) {
        // Stores the title so that actionBarForFragment restores it after the drawer closes.
        mTitle = title;
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(title);
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Hides the back caret for the fragment that is shown.
     */

    public void hideBackCaret() {
        // Only re-enables the drawer indicator. The title and the home-as-up setting are left as
        // they are.
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(true);
    }

    /**
     * Set the load arguments if we want them loaded.
     */
    
    protected void setLoadArgs(boolean args) {
        // Only takes effect if called before AppFragment.onCreate.
        useArgs = args;
    }

    /**
     * Set the show load, if we want the loading bar shown.
     */

    protected void setShowLoad(boolean showloads) {
        showLoad = showloads;
        // Only the loader invalidates the menu right away. The search and share flags take effect
        // at the next menu rebuild.
        supportInvalidateOptionsMenu();
    }

    /**
     * Show search view.
     */

    protected void setShowSearch(boolean showSearchs) {
        showSearch = showSearchs;
    }

    /**
     * Show the share menu.
     */

    protected void setShowShare(boolean share) {
        showShare = share;
    }

    /**
     * Returns true if we are showing the loading indicator. 
     */
    
    public boolean isShowingLoad() {
        return showLoad;
    }

    public void setLoadUserData(boolean userData) {
        loadUserData = userData;
    }

    /**
     * Replaces the fragment of the current fragment in the app's main container.
     */

    public void replaceFragment(Class fragClass, Bundle args, boolean backStack, String tag) {
        getMainActivity().getDrawerLayoutModule().replaceFragment(fragClass, args, backStack, R.id.ContentView, tag);
    }

    /**
     * Clears the entire backstack and replaces the fragment in the app's main container.
     */

    public void clearStackAndReplaceFragment(Class fragClass, Bundle args, boolean backStack, String tag) {
        getMainActivity().getDrawerLayoutModule().clearStackAndReplaceFragment(fragClass, args, backStack, R.id.ContentView, tag);
    }

    public void replaceChildFragment(Class fragClass, Bundle args, boolean backStack, int frame, String tag) {
        replaceChildFragmentBase(fragClass, args, backStack, frame, tag, true);
    }

    public void replaceChildFragmentClean(Class fragClass, Bundle args, boolean backStack, int frame, String tag) {
        replaceChildFragmentBase(fragClass, args, backStack, frame, tag, false);
    }

    private void replaceChildFragmentBase(Class fragClass, Bundle args, boolean backStack, int perspectiveContext, String tag, boolean check) {
        // Does nothing while the fragment is detached from an activity.
        if (getActivity() != null) {
            Fragment f = getChildFragmentManager().findFragmentByTag(tag);

            // When checking, only replace if no fragment with this tag exists yet
            if (check && f == null || !check) {

                // If no instance can be created, nothing is replaced.
                Fragment newF = (Fragment) ClassUtil.getPackageClassInstance(fragClass);

                if (newF != null) {
                    if (args != null) {
                        newF.setArguments(args);
                    }

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    if (backStack) {
                        // The back-stack entry is named by the same tag used to find the fragment.
                        transaction.addToBackStack(tag);
                    }
                    transaction.replace(perspectiveContext, newF, tag).commit();
                }
            }
        }
    }

    /*
    Protected Alerts
     */
	
	protected void showNoNetworkConnection() {
        getMainActivity().getDialogModule()
                .makeDialog(getString(R.string.no_connection_message), getString(R.string.no_connection_title), "Close", null);
    }
	
	protected void showLoginDialog() {

        getMainActivity().getDialogModule()
                .makeQuestion(getString(R.string.not_logged_in_message), getString(R.string.no_logged_in_title), "Ok", "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Confirming clears the first-webview preference and finishes the activity. Cancel
                // has no listener, so it only dismisses the dialog.
                StaticPrefs.putBoolean(getString(R.string.pref_first_webview), false);
                getMainActivity().finish();
            }
        }, null);
    }

    /*
    Convenience Methods
     */

    /**
     * Checks for network and for authentication in order to complete the action what was started
     * by a user.
     */

    protected boolean canPerformActionWithAuthenticationAndNetwork() {

        boolean success = false;

        // Network is checked before login, so at most one dialog is shown. True is returned only
        // when both checks pass.
        if (!NetworkUtils.haveNetworkConnection(getActivity())) {
            showNoNetworkConnection();
        }
        else if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
        }
        else {
            success = true;
        }

        return success;
    }

    /**
     * Checks for authentication in order to allow the action that a user started.
     */

    protected boolean canPerformActionWithAuthentication() {

        boolean success = false;

        if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
        }
        else {
            success = true;
        }

        return success;
    }

    protected boolean canPerformActionWithLoggedInAndNetwork() {

        boolean success = false;

        if (!NetworkUtils.haveNetworkConnection(getActivity())) {
            showNoNetworkConnection();
        }
        else if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
        }
        else {
            success = true;
        }

        return success;
    }

    protected boolean canPerformActionWithLoggedIn() {
        boolean success = false;

        if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
        }
        else {
            success = true;
        }

        return success;
    }

    /**
     * This will invalidate the shown menu for the host activity.
     */

    public void supportInvalidateOptionsMenu() {
        // Safe to call while detached, since the call is skipped when there is no activity.
        if (getMainActivity() != null) {
            getMainActivity().supportInvalidateOptionsMenu();
        }
    }
    
    /*
    On Query Listener
     */

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Both submit and every text change go through onQuery. The submitted text therefore
        // reaches onQuery again after its last change.
        KeyboardUtils.hideKeyboard(getActivity());
        onQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        onQuery(newText);
        return true;
    }

    /**
     * Called whenever the search query changes or is submitted. Extending fragments that use
     * the search view override this to handle the query.
     */

    protected void onQuery(String query) { }

    /**
     * Called when the search view is opened or closed, for extending fragments that use it.
     */

    protected void onSearchAction(boolean isOpen) { }

    /**
     * Short-hand for the {@link View#findViewById(int)}
     */

    protected <T extends View> T findViewById(int id) {
        // Returns null before the view exists or after it is destroyed. The cast is unchecked, so
        // a wrong T fails at the caller's assignment.
        return getView() == null ? null : (T) getView().findViewById(id);
    }

    @Override
    public boolean onBackPressed() {
        
        boolean consume = false;

        // Back is consumed only to close an open search view. The query is cleared without being
        // submitted.
        if (isSearchViewOpen) {
            mSearchView.setQuery("", false);
            search.collapseActionView();
            consume = true;
        }

        return consume;
    }

    /**
     * Focuses the given field and shows the soft keyboard.
     */

    protected void focusField(EditText field) {
        field.requestFocus();

        if (getMainActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public void showHomeScreen() {

        // Pops every back-stack entry, then puts the dashboard in the main container without
        // adding a new entry.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        getMainActivity().getDrawerLayoutModule()
                .replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView,
                        getString(R.string.tag_dashboard));
        
        getMainActivity().getDrawerLayout().closeDrawers();
    }
}
