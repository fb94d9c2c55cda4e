package com.jallafen.android.common.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.jallafen.android.common.services.SyncService;
import com.lorretor.android.activities.BackstackHandler;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;

/**
 * Hosts the app's screens: fragments in R.id.ContentView (the dashboard first), the menu
 * (MenuFragment) in the drawer, and a bottom bar that screens fill with their main action. It also
 * starts what runs while the app is in use: SyncService, the connectivity receiver, push
 * registration, and the screen a notification opens.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    @PIView
    private DrawerLayout drawerLayout;

    @PIView
    private View menuFrame;

    @PIView
    private Button bottomBar;

    private DialogModule mDialogModule;
    private DrawerLayoutModule mDrawerLayoutModule;

    /**
     * Set when a notification asks for the notification list, which MenuFragment can show only
     * once the options menu has been built with the drawer open.
     */
    private boolean mShowNotificationsPending;

    /**
     * A screen shown in the content frame sets up the action bar for itself when it resumes with
     * the drawer closed, as it does when the drawer closes.
     */
    private final FragmentManager.FragmentLifecycleCallbacks mContentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            if (f.getId() == R.id.ContentView && f instanceof DrawerLayoutModule.ActionBarListener && !isDrawerOpen()) {
                ((DrawerLayoutModule.ActionBarListener) f).actionBarForFragment(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Signed out (say, opened from a notification after logging out): sign in first.
        if (!UserInfoCache.isLoggedIn()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(PowerInflater.inflate(this, this, R.layout.activity_main));
        mDialogModule = new DialogModule(this);
        mDrawerLayoutModule = new DrawerLayoutModule(this, drawerLayout, R.id.ContentView, R.id.menuFrame,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mContentCallbacks, false);

        if (savedInstanceState == null) {
            // The menu is added first, so it resumes first: it hides the bottom bar and the
            // dashboard then shows it.
            getSupportFragmentManager().beginTransaction().add(R.id.menuFrame, new MenuFragment()).commit();
            mDrawerLayoutModule.replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView,
                    getString(R.string.tag_dashboard));
            applyNotificationIntent(getIntent());
        }

        startService(new Intent(this, SyncService.class));
        registerReceiver(NetworkReceiver.getSharedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PushUtils.checkPushRegistration();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyNotificationIntent(intent);
    }

    /**
     * A notification's intent (extra "notificationUrl") opens the screen its link names over the
     * current one, or, when more of its kind are pending, the notification list in the drawer.
     */
    private void applyNotificationIntent(Intent intent) {
        if (!intent.hasExtra("notificationUrl")) {
            return;
        }
        if (NotificationResponseHelper.applyNotificationIntent(intent)) {
            try {
                mDrawerLayoutModule.replaceFragment(Class.forName(intent.getStringExtra("fragment_load")),
                        intent.getBundleExtra("fragment_extras"), true, R.id.ContentView, intent.getStringExtra("$tag"));
            } catch (ClassNotFoundException e) {
                FZLog.throwable(TAG, e);
            }
        } else {
            mShowNotificationsPending = true;
            drawerLayout.openDrawer(menuFrame, false);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mShowNotificationsPending && isDrawerOpen()) {
            mShowNotificationsPending = false;
            // Posted, so that it runs once MenuFragment has built its items.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    MenuFragment menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menuFrame);
                    if (menuFragment != null) {
                        menuFragment.showNotificationsList();
                    }
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerLayoutModule != null) {
            mDrawerLayoutModule.getToggle().syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerLayoutModule.getToggle().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDrawerLayoutModule != null) {
            unregisterReceiver(NetworkReceiver.getSharedReceiver());
            PowerInflater.nullOutViews(this);
        }
    }

    /**
     * Home opens or closes the drawer; while a screen shows the back caret instead, it goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerLayoutModule.getToggle().onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the open drawer; otherwise the current screen may take the press (BackstackHandler),
     * and if it does not, the back stack is popped. When it is empty, a screen other than the
     * dashboard gives way to the dashboard, and the dashboard leaves the app.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawers();
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.ContentView);
        if (current instanceof BackstackHandler && ((BackstackHandler) current).onBackPressed()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && current instanceof AppFragment
                && !(current instanceof DashboardParentFragment)) {
            ((AppFragment) current).showHomeScreen();
            return;
        }
        super.onBackPressed();
    }

    public void showBottomBar(String label, View.OnClickListener listener) {
        bottomBar.setText(label);
        bottomBar.setOnClickListener(listener);
        bottomBar.setVisibility(View.VISIBLE);
    }

    public void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(menuFrame);
    }

    public DialogModule getDialogModule() {
        return mDialogModule;
    }

    public DrawerLayoutModule getDrawerLayoutModule() {
        return mDrawerLayoutModule;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }
}
