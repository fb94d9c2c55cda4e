/*
 * Drives the navigation drawer: a list whose header row is the user view and whose other rows come
 * from MenuAdapter, with each click matched by title text to open a content fragment and close the
 * drawer. While the drawer is open, onCreateOptionsMenu adds home, notification-badge and log
 * actions, then refreshes settings and the current user so the rows can be rebuilt. The badge
 * opens a popup backed by mNotificationAdapter, the same adapter mUserNotificationsRunnable
 * refreshes. Dismissing the popup refreshes that adapter and then invalidates the options menu,
 * which redraws the badge count. List clicks and the home action first clear the back stack, so
 * the new screen becomes the root.
 */
package com.jallafen.android.common.fragments;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.MenuAdapter;
import com.jallafen.android.common.adapters.NotificationAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.groups.MyGroupsFragment;
import com.jallafen.android.common.fragments.plans.MyPlansFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.models.Settings;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.notifications.NotificationBadgeView;
import com.jallafen.android.common.views.notifications.NotificationPopupListView;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.jallafen.android.common.views.user.UserMenuView;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.jdeferred.DoneCallback;

/**
 * Serves as its own list click listener, drawer action-bar listener and popup dismiss listener, so
 * all three callbacks share the adapters and views held in the fields below.
 */
public class MenuFragment
    extends AppFragment
    implements AdapterView.OnItemClickListener, DrawerLayoutModule.ActionBarListener, DialogInterface.OnDismissListener
{
    /**
     * Created in setupListView, so it is null until the list is inflated; getAdapter hands out
     * this same instance.
     */
    private MenuAdapter mAdapter;

    /**
     * Created the first time the options menu is built with the drawer open and reused on every
     * later rebuild; showNotificationsList does nothing before then.
     */
    private NotificationBadgeView mBadgeView;
    private NotificationAdapter mNotificationAdapter;
    /**
     * Replaced by a new popup on every badge click; onPause dismisses whichever one was shown
     * last.
     */
    private NotificationPopupListView mNotificationListView;

    /**
     * Header row at list position 0; actionBarForFragment refreshes it, so it relies on
     * setupListView having run first.
     */
    private UserMenuView userMenu;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mTitle = "This is Menu";
        mLayout = R.layout.fragment_menu;

    }

    @Override
    protected void onCreateFragment()
    {
        // One adapter instance is shared by mUserNotificationsRunnable, the badge count and every
        // popup list, so all of them read the same notification data.
        mNotificationAdapter = new NotificationAdapter();
        mUserNotificationsRunnable = new Runnable() {
            @Override
            public void run()
            {
                // Passes null, unlike onDismiss, which passes a callback that redraws the options
                // menu.
                mNotificationAdapter.refresh(null);
            }
        };
    }

	/**
	 * The header is added before the adapter is set, which on older Android versions is required
	 * for addHeaderView to work at all; it also shifts every adapter row down one list position,
	 * which is why onItemClick subtracts one.
	 */
	@PIMethod
    private void setupListView(ListView listView)
    {
        userMenu = new UserMenuView(getActivity());
        userMenu.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        
        listView.addHeaderView(userMenu);
        listView.setAdapter(mAdapter = new MenuAdapter());
        listView.setOnItemClickListener(this);
        userMenu.refresh();
    }

	@Override
    public void onPause()
    {
        super.onPause();
        /* dismiss notification listview if isShowing */
        if (mNotificationListView != null)
        {
            // Keeps the popup from staying on screen after the fragment is paused.
            mNotificationListView.dismiss();
        }
    }

	@Override
    public void onResume()
    {
        super.onResume();
        hideBackCaret();
        getMainActivity().hideBottomBar();

        // Get tracker.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        // Reports a screenView event to the Tag Manager data layer each time the menu resumes.
        dataLayer.pushEvent("screenView", DataLayer.mapOf(
                "screenName", "MenuFragment"
        ));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Popping inclusively from the bottom empties the back stack, so Back from the chosen
        // screen does not return to the screen shown before.
        getFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Position 0 is the header; when the login check fails nothing is replaced, but the drawer
        // still closes below.
        if (position == 0)
        {
            if (canPerformActionWithLoggedIn())
                getMainActivity().getDrawerLayoutModule().replaceFragment(
                        ProfileFragment.class, null, true, R.id.ContentView,
                        getString(R.string.tag_profile));
        }
        else
        {
            // position 0 is the user menu header
            String title = mAdapter.getItem(position - 1);

            // Rows are matched by displayed title, so a title equal to none of these strings only
            // closes the drawer; for example, a click at list position 3 reads adapter item 2.
            if (title.equals(getString(R.string.menu_exercises)))
            {
                replaceFragment(ExerciseHomeFragment.class, null, true,
                        getString(R.string.tag_exercises));

            }
            else if (title.equals(getString(R.string.menu_plans)))
            {
                replaceFragment(MyPlansFragment.class, null, true,
                        getString(R.string.tag_custom_plans));

            }
            else
            {
                if (title.equals(getString(R.string.menu_groups))){}
                // Groups open without any login check, unlike conversations, activity and settings
                // below.
                if (title.equals(getString(R.string.menu_groups)))
                {
                    replaceFragment(MyGroupsFragment.class, null, true,
                            getString(R.string.tag_groups));

                }
                else if (title.equals(getString(R.string.menu_conversations_default))
                        || title.equals(getString(R.string.menu_conversations_trainer)))
                {
                    // Both conversation titles lead to the same screen, and this branch checks
                    // authentication rather than the logged-in check used by the others.
                    if (canPerformActionWithAuthentication())
                        replaceFragment(ConversationsFragment.class, null,
                                true, getString(R.string.tag_conversations));

                }
                else if (title.equals(getString(R.string.menu_activity)))
                {
                    // Opens the intent from WebViewRequestHelper.ACTIVITY in a WebFragment and
                    // uses the menu title itself as the fragment tag.
                    if (canPerformActionWithLoggedIn())
                        replaceFragment(WebFragment.class,
                                WebViewRequestHelper.ACTIVITY.getIntent(), true,
                                getString(R.string.menu_activity));

                }
                else if (title.equals(getString(R.string.menu_settings)))
                {
                    if (canPerformActionWithLoggedIn())
                        replaceFragment(SettingsFragment.class, null, true,
                                getString(R.string.tag_settings));

                }
            }
        }
        // Runs for every click, including clicks whose login check failed.
        getMainActivity().getDrawerLayout().closeDrawers();
    }

    /**
     * Called as the drawer opens or closes: the header is refreshed either way, and the back caret
     * is hidden only on opening.
     */
    public void actionBarForFragment(boolean open)
    {
        userMenu.refresh();
        if (open)
        {
            hideBackCaret();
        }
    }

    public void onCreateOptionsMenu(android.view.Menu menu,
            android.view.MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer closed, no action is added here and only what the superclass adds
        // remains.
        if (getMainActivity() != null && getMainActivity().isDrawerOpen())
        {
            // Create menu action
            menu.add(0, R.id.home, Menu.NONE, getString(R.string.home))
                    .setIcon(R.drawable.ic_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Init NotificationBadgeView
            if (mBadgeView == null)
            {
                mBadgeView = new NotificationBadgeView(getMainActivity());
            }

            // The count is read only when the menu is built, so the badge changes only on a
            // rebuild, such as the one onDismiss forces.
            mBadgeView.setNotificationCount(mNotificationAdapter.getUnreadCount());
            // The listener is set again on each rebuild, and each tap builds a fresh popup bound
            // to the shared adapter.
            mBadgeView.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v)
                {
                    /* only display popup list view if is logged in */
                    if (canPerformActionWithLoggedIn())
                    {
                        mNotificationListView = new NotificationPopupListView(getMainActivity());
                        mNotificationListView.setAdapter(mNotificationAdapter);
                        mNotificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id)
                            {
                                /*
                                 * get NotificationObject from adapter and mark
                                 * it as read
                                 */
                                NotificationObject obj = mNotificationAdapter.getItem(position);
                                // The cast holds only while the popup's rows are NotificationView
                                // instances.
                                NotificationView itemView = (NotificationView) view;
                                obj.setRead(true);

                                /* save the "read" flag in the local database */
                                SingleDBManager.getSharedInstance().addInBackground(obj);

                                /* send backend to "mark as read" */
                                UserRequest.readNotifications(obj.getTime(), obj.getTime());

                                /*
                                 * set read flag of notifcationView accordingly
                                 */
                                itemView.setObject(obj);

                                /* dismiss notification list view */
                                mNotificationListView.dismiss();

                                /* handle notification action */
                                NotificationResponseHelper.applyInAppNotification(MenuFragment.this, obj);

                                /* close navigation drawer */
                                getFragmentManager().popBackStack(null,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                getMainActivity().getDrawerLayout().closeDrawers();
                            }
                        });
                        // Refreshes the list that is about to be shown, with no follow-up
                        // callback.
                        mNotificationAdapter.refresh(null);

                        /*
                         * Display listview as popup
                         */
                        mNotificationListView.setOnDismissListener(MenuFragment.this);
                        // This fragment is registered as dismiss listener before show, so closing
                        // the popup triggers the badge refresh in onDismiss.
                        mNotificationListView.show();
                    }
                }
            });

            // Create notification action
            menu.add(0, R.id.notification, Menu.NONE,
                    getString(R.string.notification)).setActionView(mBadgeView)
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // This item gets no listener of its own here; onMenuItemClickLog is the matching
            // handler.
            menu.add(0, R.id.log, Menu.NONE,
                    getString(R.string.log)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Runs after all three items exist; the @PIMethod handlers onMenuItemClickHome and
            // onMenuItemClickLog have no other caller in this class.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
            // This settings request and the user lookup below run on every menu build while the
            // drawer is open.
            Settings.index(null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback()
            {
                @Override
                public void onDone(Object result)
                {
                    // The settings call resolves with an ApiResponse or a Throwable, never null:
                    // the rows are rebuilt from the settings it cached.
                    if (result != null)
                        mAdapter.refresh();
                }
            });
            // userId stays 0 when no user info is cached, and the check below then skips the
            // lookup entirely.
            Long userId = 0L;
            if (UserInfoCache.getSharedInstance().getData() != null)
                userId = UserInfoCache.getSharedInstance().getData().getId();
            if (userId > 0) {
                // Only onResolved acts: the cached and began callbacks are empty, and the rows are
                // rebuilt even when an error string is passed.
                User.getUser(userId, true, new Api.ApiCallback<User, String>()
                {
                    @Override
                    public void onCached(User data)
                    {
                    }

                    @Override
                    public void onBegan()
                    {

                    }

                    @Override
                    public void onResolved(String error, User u)
                    {
                        mAdapter.refresh();
                    }
                });
            }
        }

    }
    
    /**
     * Opens workout logging for the lenient current day; unlike the home action it leaves the back
     * stack in place, and when the login check fails the drawer stays open.
     */
    @PIMethod
    private void onMenuItemClickLog()
    {
        if (canPerformActionWithLoggedIn()) {
            Bundle data = new Bundle();
            data.putSerializable("selectedDate", DateUtils.getLenientDay());
            getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, data, true, R.id.ContentView, getString(R.string.tag_select_workout));
            getMainActivity().getDrawerLayout().closeDrawers();
        }
    }
    
    @PIMethod
    private void onMenuItemClickHome()
    {
		// Empties the back stack before showing the dashboard, which is added with false where
		// every other replacement in this class passes true.
		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getMainActivity().getDrawerLayoutModule().replaceFragment(
				DashboardParentFragment.class, null, false, R.id.ContentView,
				getString(R.string.tag_dashboard));
		getMainActivity().getDrawerLayout().closeDrawers();
    }

    public MenuAdapter getAdapter()
    {
        return mAdapter;
    }

    /**
     * The invalidation runs only after the refresh finishes, so the rebuilt badge reads the
     * updated unread count.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        /*
         * invalidate options menu when has dismiss listview, force redraw
         * notification custom actionview
         */
        mNotificationAdapter.refresh(new Runnable() {
            @Override
            public void run()
            {
                supportInvalidateOptionsMenu();
            }
        });
    }
    
    /**
     * Show notifications list
     */
    public void showNotificationsList()
    {
        // Acts like a badge tap, so the popup appears only once the menu has been built with the
        // drawer open and the user passes the login check.
        if (mBadgeView!=null) 
        {
            mBadgeView.invokeClick();
        }
    }
}
