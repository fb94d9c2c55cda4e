/*
 * Runs the account settings screen, where edits are made to deep copies of the cached user info
 * and user settings and only reach the caches after the server accepts them. Annotated setup
 * methods fill the bound views from those copies, and the switch handlers change the copies and
 * raise dirty flags. Done, or a confirmed back press, calls updateUserSettings, which saves user
 * info first and then, only if settings changed, a settings map. Only after both succeed does
 * goBack write the caches and clear the flags. Logout wipes caches, databases and pending
 * requests, then restarts at the splash screen.
 */
package com.jallafen.android.common.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.SyncQueueCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.plans.CustomPlanObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.services.SyncService;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.TextSwitchView;
import com.jallafen.android.common.views.TwoTextView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.apache.commons.lang3.SerializationUtils;

import java.util.HashMap;

public class SettingsFragment extends AppFragment {

    /**
     * Any unsaved edit to either copy; Done and back check it to decide between saving, prompting
     * or just leaving.
     */
    private boolean isChanged = false;
    /**
     * Set only when the settings copy was edited; it decides whether the second settings request
     * is sent after user info is saved.
     */
    private boolean isSettingsChanged = false;
    /**
     * Raised by setRKId, so the next onResume saves the new link at once without leaving the
     * screen.
     */
    private boolean isRKChanged = false;
    /**
     * Raised only by the push switch; goBack reads it to re-check push registration after a
     * successful save.
     */
    private boolean isPushChanged = false;

    /**
     * Filled in by PowerInflater from the layout; only the RunKeeper views below are read back
     * later.
     */
    @PIView
    private TextSwitchView vibrateWhenRestTimerExpires, pushNotifications;

    @PIView
    private TypefacedTextView runKeeperDescription;

    @PIView
    private PressStateFrameLayout runKeeperFrame;

    /**
     * Shared by every save path: errors close it with dismissSuper, while success closes it with
     * dismiss in goBack.
     */
    private LoadingDialog mUpdateSettingsLoader;
    private UserInfoObject mTempInfoObject;
    private UserSettingsObject mTempSettingsObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_settings;
        mTitle = getString(R.string.menu_settings);
        mUpdateSettingsLoader = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.alert_update_settings))
                .setFinalMessage(getString(R.string.alert_updated_settings));

        // Edits on this screen go into copies of the cached objects; the caches are only written
        // after the server accepts them.
        mTempInfoObject = SerializationUtils.clone(UserInfoCache.getSharedInstance().getData());
        mTempSettingsObject = SerializationUtils.clone(UserSettingsCache.getSharedInstance().getData());

        // Assigned to an inherited hook and kept even across cache refreshes: it replaces the info
        // copy with fresh cache data only while there are no unsaved edits, so a refresh never
        // discards a pending change.
        this.mUserInfoRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isChanged) {
                    mTempInfoObject = SerializationUtils.clone(UserInfoCache.getSharedInstance().getData());
                    // Checks the fragment is attached and the view is bound, since the hook can
                    // run before the view exists.
                    if (getActivity() != null && runKeeperDescription != null) {
                        setupRunKeeperDescription(runKeeperDescription);
                    }
                }
            }
        };

        // Guarded by isSettingsChanged rather than isChanged, so a pending info-only edit still
        // lets new settings data replace the copy.
        this.mUserSettingsRunnable = new Runnable() {
            @Override
            public void run() {
                if(!isSettingsChanged) {
                    mTempSettingsObject = SerializationUtils.clone(UserSettingsCache.getSharedInstance().getData());
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBackCaret();
        getMainActivity().hideBottomBar();

        // A RunKeeper id received through setRKId while another screen was shown is saved here,
        // with goBack false so the user stays on this screen.
        if (isRKChanged) {
            updateUserSettings(false);
        }

        // Each resume pushes one screenView event to the Tag Manager data layer.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SettingsFragment"));
    }

    @PIMethod(id = R.id.timeZone)
    private void setupTimeZone(TwoTextView v) {
        v.setGravity(Gravity.LEFT);
        v.setMainText(getString(R.string.time_zone));
        v.setMainTextColor(getResources().getColor(android.R.color.black));
        // Shows the zone name from the copy, which setTimeZone may already have changed before
        // this view is rebuilt.
        v.setSubText(mTempInfoObject.getTime_zone());
        v.setSubTextColor(getResources().getColor(R.color.subtext_gray));
    }

    @PIMethod
    private void setupUnits(TextSwitchView v) {
        v.setText(getString(R.string.metric));
        v.setChecked(mTempInfoObject.isUses_metric());
    }

    @PIMethod
    private void setupDisplayStats(TextSwitchView v) {
        // Only privacy level 1 shows as checked; any other stored level shows unchecked, and
        // toggling rewrites it as 0 or 1.
        v.setChecked(mTempInfoObject.getPrivacy_level() == 1);
        v.setText(getString(R.string.display_stats_publicly));
    }

    @PIMethod
    private void setupReceiveNewsletter(TextSwitchView v) {
        v.setChecked(mTempInfoObject.isReceive_newsletter());
        v.setText(getString(R.string.receive_newsletter));
    }

    @PIMethod(id = R.id.vibrateWhenRestTimerExpires)
    private void setupVibrateWhenRestTimerExpires(TextSwitchView v) {
        v.setText(getString(R.string.vibrate_when_rest_timer_expires));
        v.setChecked(mTempSettingsObject.isVibrate_on_timer_expired());
    }

    @PIMethod(id = R.id.pushNotifications)
    private void setupPushNotifications(TextSwitchView v) {
        v.setText(getString(R.string.settings_push_notifications));
        v.setChecked(mTempSettingsObject.isPush_notifications());
    }

    /**
     * Both RunKeeper views are always hidden, yet the click handler and the re-setup calls in
     * goBack and the info hook still target them.
     */
    @PIMethod(id = R.id.runKeeperFrame)
    private void setupRunKeeperFrame(View v) {
        v.setVisibility(View.GONE);
    }

    @PIMethod(id = R.id.runKeeperDescription)
    private void setupRunKeeperDescription(TypefacedTextView v) {
        v.setVisibility(View.GONE);
    }

    @PIMethod
    private void onCheckedChangedUnits(Switch v, boolean isChecked) {
        mTempInfoObject.setUsesMetric(isChecked);
        isChanged = true;
    }

    @PIMethod
    private void onCheckedChangedDisplayStats(Switch v, boolean isChecked) {
        // Maps the switch to a privacy level: checked gives 1, unchecked gives 0.
        mTempInfoObject.setPrivacyLevel(isChecked ? 1 : 0);
        isChanged = true;
    }

    @PIMethod
    private void onCheckedChangedReceiveNewsletter(Switch v, boolean isChecked) {
        mTempInfoObject.setReceiveNewsletter(isChecked);
        isChanged = true;
    }

    /**
     * Sets isChanged too, so Done and the back prompt notice a change made only to the settings
     * copy.
     */
    @PIMethod(id = R.id.vibrateWhenRestTimerExpires)
    private void onCheckedChangedVibrateWhenRestTimerExpires(Switch v, boolean isChecked) {
        mTempSettingsObject.setVibrate_on_timer_expired(isChecked);
        isChanged = true;
        isSettingsChanged = true;
    }

    @PIMethod
    private void onCheckedChangedPushNotifications(Switch v, boolean isChecked) {
        mTempSettingsObject.setPush_notifications(isChecked);
        isChanged = true;
        isSettingsChanged = true;
        // The only place that raises isPushChanged, so goBack calls checkPushRegistration only
        // after this switch was toggled.
        isPushChanged = true;
    }

    @PIMethod(id = R.id.runKeeperFrame)
    private void onClickRunKeeperFrame() {
        // An rk_id of 0 means no linked account, so the RunKeeper web page opens. Otherwise the id
        // and token are cleared and saved at once, staying on this screen.
        if (mTempInfoObject.getRk_id() == 0) {
            replaceFragment(
                    WebFragment.class,
                    WebViewRequestHelper.RUN_KEEPER.getIntent(),
                    true,
                    getString(R.string.runkeeper)
            );
        } else {
            // The unlink is saved straight away through updateUserSettings, so isChanged is not
            // needed for it.
            mTempInfoObject.setRk_id(0);
            mTempInfoObject.setRk_access_token("");
            updateUserSettings(false);
        }
    }

    @PIMethod(id = R.id.emailNotifications)
    private void onClickEmailNotifications() {
        replaceFragment(EmailNotificationsFragment.class, null, true, getString(R.string.tag_email_notifications));
    }

    @PIMethod(id = R.id.timeZone)
    private void onClickTimeZone() {
        // Passes the current zone under "SelectedZone" so the picker can show what is already
        // chosen.
        Bundle b = new Bundle();
        b.putString("SelectedZone", mTempInfoObject.getTime_zone());
        replaceFragment(SelectTimeZoneFragment.class, b, true, getString(R.string.tag_select_time_zone));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The logout and done items are added only while the drawer is closed, so the drawer shows
        // no settings actions.
        if(!getMainActivity().isDrawerOpen()){
            menu.add(0, R.id.logout, 0, getString(R.string.logout)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuItem item = menu.add(0, R.id.done, 0, getString(R.string.done));
            item.setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Hooks the items just added to this fragment's @PIMenuMethod handlers.
            PowerInflater.setNativeOnMenuItemClicks(SettingsFragment.this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickLogout () {
        // Nothing is cleared until the user answers yes; the null second listener makes "no" only
        // close the dialog.
        getMainActivity().getDialogModule().makeQuestion(
                getString(R.string.logout_message),
                getString(R.string.yes),
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sync service is stopped before the caches it uses are erased, and
                        // the first-sync and first-webview flags are reset for the next login.
                        getActivity().stopService(new Intent(getActivity(), SyncService.class));

                        StaticPrefs.putBoolean(Application.getResourceString(R.string.pref_first_sync), true);
                        StaticPrefs.putBoolean(getString(R.string.pref_first_webview), false);

                        UserInfoCache.getSharedInstance().erase();
                        Resource.getInstance().reset();
                        UrlDiskCache.getInstance().reset();
                        Api.getInstance().resetWorkoutCache();

                        UserPlan.resetCaches();

                        // Facebook logout runs only when a Facebook access token is present, so
                        // accounts with an email login skip it.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                        }

                        // Database deletions, push deregistration and request queue clearing run
                        // on the background executor. They are not awaited, so the activity below
                        // may finish while they are still running.
                        BackgroundExecutor.processOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                SyncQueueCache.getWorkoutCache().clear();
                                SyncQueueCache.getFavoriteExercisesCache().clear();
                                PushUtils.deregister();
                                UserWorkoutManager.getSharedInstance().deleteAll();
                                UserWorkoutExerciseManager.getSharedInstance().deleteAll();
                                SingleDBManager.getSharedInstance().deleteAll(UserWorkoutExerciseSetObject.class);
                                SingleDBManager.getSharedInstance().deleteAll(CustomPlanObject.class);
                                SingleDBManager.getSharedInstance().deleteAll(FavoriteObject.class);

                                InProgressWorkoutFormCache.getSharedInstance().erase();

                                CalendarCache.clearMap();

                                SingleDBManager.getSharedInstance().deleteAll(NotificationObject.class);
                                NotificationDataCache.getSharedInstance().delete();
                                // Called after every deleteAll in this block, since those
                                // deletions go through the database managers.
                                DBManagerRuntime.quit();

                                AppRequest.getExecutor().cancelRequests();
                                // Pending requests are cancelled, their response cache and cookies
                                // are cleared, and then the executor itself is cleared.
                                AppRequest.getExecutor().getQueue().getCache().clear();

                                FuzzyCookieMonster.clearCookies();
                                AppRequest.clearExecutor();
                            }
                        });

                        // Sets result 666 for the activity's caller, then opens SplashActivity and
                        // finishes this activity.
                        getActivity().setResult(666);
                        Intent intent = new Intent(getMainActivity(), SplashActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                },
                null


        );
    }

    @PIMenuMethod
    private void onMenuItemClickDone () {
        // With nothing changed, Done just leaves, without a request and without showing the
        // loader.
        if(isChanged){
            updateUserSettings(true);
        } else {
            getMainActivity().onBackPressed();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        // Returning true consumes the back press while the save question is shown. "No" clears
        // isChanged and presses back again, and that second call returns false, so the activity
        // goes back.
        if(isChanged){
            getMainActivity().getDialogModule().makeQuestion(
                    getString(R.string.alert_save_settings),
                    getString(R.string.alert_save_settings_title),
                    getString(R.string.yes),
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateUserSettings(true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isChanged = false;
                            getMainActivity().onBackPressed();
                        }
                    });
            ret = true;
        }
        return ret;
    }

    private void updateUserSettings (final boolean goBack) {
        // When the check fails, nothing is sent, no loader appears and the flags stay set, so a
        // later Done or back press tries again.
        if(canPerformActionWithLoggedInAndNetwork()) {
            mUpdateSettingsLoader.show();

            // Two requests in sequence: user info first, then the settings map only if the info
            // save succeeded and settings were edited.
            UserRequest.saveUserData(mTempInfoObject, new RequestReceiver<JSONObject, String>() {
                @Override
                public void onErrorReceived(String responseString) {
                    // Transport errors and unsuccessful responses both end in errorSaving, which
                    // closes the loader and shows the message; the flags stay set so the edits
                    // survive.
                    errorSaving(responseString);
                }

                @Override
                public void onObjectReceived(JSONObject response) {
                    if (UserResponseHelper.isSuccess(response)) {
                        if (isSettingsChanged) {
                            // The e-mail rows come from the cache, which the e-mail screen writes
                            // when it saves; this screen edits only the two switches.
                            EmailNotificationsAdapter adapter = new EmailNotificationsAdapter();
                            HashMap<String, Integer> map = new HashMap<String, Integer>();
                            // The map carries every e-mail notification key from the adapter as 1
                            // or 0, plus the two switches. For example, push on and vibrate off
                            // add push_notifications=1 and vibrate_on_timer_expired=0.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                EmailNotificationObject obj = adapter.getItem(i);
                                map.put(obj.getKey(), obj.isSelected() ? 1 : 0);
                            }
                            map.put("push_notifications", mTempSettingsObject.isPush_notifications() ? 1 : 0);
                            map.put("vibrate_on_timer_expired", mTempSettingsObject.isVibrate_on_timer_expired() ? 1 : 0);

                            UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>() {
                                @Override
                                public void onErrorReceived(String responseString) {
                                    mUpdateSettingsLoader.dismissSuper();
                                    if (getMainActivity() != null) {
                                        getMainActivity().getDialogModule().makeDialog(responseString, null);
                                    }
                                }

                                @Override
                                public void onObjectReceived(JSONObject response) {
                                    if (UserResponseHelper.isSuccess(response)) {
                                        // The cache is rebuilt from the same map that was sent, so
                                        // after a successful save it matches the server.
                                        UserSettingsCache.getSharedInstance().setData(new UserSettingsObject(new JSONObject(new HashMap<String, Object>(map))));
                                        goBack(goBack);
                                    } else {
                                        // A rejected settings update leaves the info save in place
                                        // but skips goBack, so the flags stay set and the info
                                        // cache is not updated.
                                        mUpdateSettingsLoader.dismissSuper();
                                        if (getMainActivity() != null) {
                                            getMainActivity().getDialogModule().makeDialog(Application.getResourceString(R.string.alert_updating_email_notifications_failed), null);
                                        }
                                    }
                                }
                            }, map);
                        } else {
                            goBack(goBack);
                        }
                    } else {
                        errorSaving(AppResponseHelper.getErrorMessage(response));
                    }
                }
            });
        }
    }

    /**
     * Runs only after every needed request succeeded. It clears the three dirty flags and stores
     * the info copy in UserInfoCache; isPushChanged is read here but not reset.
     */
    private void goBack (boolean goBack) {
        mUpdateSettingsLoader.dismiss();
        if (isPushChanged) {
            PushUtils.checkPushRegistration();
        }
        isChanged = false;
        isSettingsChanged = false;
        isRKChanged = false;
        UserInfoCache.getSharedInstance().setData(mTempInfoObject);
        // goBack true leaves the screen; false, from onResume or the RunKeeper unlink, stays and
        // refreshes the RunKeeper description instead.
        if (goBack)
            getMainActivity().onBackPressed();
        else if (runKeeperDescription != null)
            setupRunKeeperDescription(runKeeperDescription);
    }

    private void errorSaving (String responseString) {
        mUpdateSettingsLoader.dismissSuper();
        // Checks that the activity still exists, since the response can arrive after the fragment
        // has been detached.
        if (getMainActivity() != null)
            getMainActivity().getDialogModule().makeDialog(responseString,
                    getString(R.string.alert_generic_error_title),
                    null);
    }

    public void setTimeZone(String val) {
        // Turns off the inherited user-data load, so coming back from the zone picker does not
        // reload data over this pending edit.
        setLoadUserData(false);
        isChanged = true;
        // keep only the zone name that follows the "(...)" offset prefix
        int pos = val.indexOf(")");
        val = val.substring(pos + 1);
        val = val.trim();
        mTempInfoObject.setTimeZone(val);
    }


    /**
     * Only marks isChanged, so the token is sent with the next save; the id from setRKId is what
     * triggers the save in onResume.
     */
    public void setRKAccessToken(String accessToken) {
        mTempInfoObject.setRk_access_token(accessToken);
        isChanged = true;
    }

    /**
     * Sets isRKChanged but not isChanged, so the save happens in onResume rather than through the
     * Done or back prompt.
     */
    public void setRKId(int id) {
        mTempInfoObject.setRk_id(id);
        isRKChanged = true;
    }
}
