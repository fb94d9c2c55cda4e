/*
 * Lets the user edit email notification settings in a list whose header switch turns every row on
 * or off, and saves them all with one request. notificationMap holds a 0/1 value per row key, plus
 * push_notifications and vibrate_on_timer_expired copied from UserSettingsCache, so the request
 * sends those two along as well. Row edits come through onEmailNotificationChanged and header
 * edits through onCheckedChanged, which set isChanged or isAllChanged. onMenuItemClickDone turns
 * these into the final map, sends it, and on success stores it in the cache and goes back.
 * setupListView must run before any row callback, because those callbacks use the header it
 * creates.
 */
package com.jallafen.android.common.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.TextSwitchView;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Set;

public class EmailNotificationsFragment extends AppFragment implements EmailNotificationsAdapter.EmailNotificationChangeListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Maps each key to 1 (on) or 0 (off); this same map is the request body and, on success, the
     * source of the new cached settings.
     */
    private HashMap<String, Integer> notificationMap = new HashMap<>();
    private boolean isChanged = false;
    /**
     * True after a user toggle of the header until a row edit follows; while it is set,
     * onMenuItemClickDone overwrites every email key with isAllChangedValue.
     */
    private boolean isAllChanged = false;
    private boolean isAllChangedValue = false;
    private TextSwitchView emailNotificationsHeader;
    private EmailNotificationsAdapter mAdapter = new EmailNotificationsAdapter();
    /**
     * Raised while onEmailNotificationChanged syncs the header, so onCheckedChanged treats that
     * call as a sync rather than a user toggle of all rows.
     */
    private boolean wasFromEmailNotificationChange = false;
    private LoadingDialog mEmailDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_listview;
        mTitle = getString(R.string.settings_email_notification);
        mEmailDialog = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.alert_save_email_notifications))
                .setFinalMessage(getString(R.string.alert_saved_email_notifications));
        // When this runnable runs, it redraws the rows and refreshes the two non-email keys from
        // the cache, so a later save sends their current values.
        mUserSettingsRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
                notificationMap.put("push_notifications", UserSettingsCache.getSharedInstance().getData().isPush_notifications() ? 1 : 0);
                notificationMap.put("vibrate_on_timer_expired", UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired() ? 1 : 0);
            }
        };
    }

    @Override
    public void actionBarForFragment(boolean main)
    {
        super.actionBarForFragment(main);
        if (!main)
            showBackCaret();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showBackCaret();
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "EmailNotificationsFragment"));
    }

    @PIMethod
    private void setupListView(ListView listView)
    {
        emailNotificationsHeader = new TextSwitchView(listView.getContext());
        emailNotificationsHeader.setText(Application.getResourceString(R.string.settings_email_notification));
        emailNotificationsHeader.setChecked(mAdapter.shouldCheck());
        emailNotificationsHeader.setBackgroundColor(getResources().getColor(android.R.color.white));
        emailNotificationsHeader.setOnCheckedChangeListener(this);
        listView.addHeaderView(emailNotificationsHeader);

        listView.setAdapter(mAdapter);
        mAdapter.setEmailNotificationChangeListener(this);
        // Seeds the map from each row's current selection; for example, row a on and row b off
        // give a:1, b:0.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            EmailNotificationObject obj = mAdapter.getItem(i);
            notificationMap.put(obj.getKey(), obj.isSelected() ? 1 : 0);
        }
        notificationMap.put("push_notifications", UserSettingsCache.getSharedInstance().getData().isPush_notifications() ? 1 : 0);
        notificationMap.put("vibrate_on_timer_expired", UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired() ? 1 : 0);
    }

    @Override
    public void onEmailNotificationChanged(EmailNotificationObject obj)
    {
        // After a header toggle the adapter rows have changed but the map has not, so every row is
        // copied in first. For example, header off then row a on gives a:1 and all other rows 0;
        // clearing isAllChanged stops Done from overwriting that with the header value.
        if (isAllChanged)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                EmailNotificationObject row = mAdapter.getItem(i);
                notificationMap.put(row.getKey(), row.isSelected() ? 1 : 0);
            }
            isAllChanged = false;
        }
        notificationMap.put(obj.getKey(), obj.isSelected() ? 1 : 0);
        wasFromEmailNotificationChange = true;
        // Brings the header in line with the rows; the flag set around this call marks any
        // resulting onCheckedChanged as not coming from the user.
        emailNotificationsHeader.setChecked(mAdapter.shouldCheck());
        wasFromEmailNotificationChange = false;
        isChanged = true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The Done item is added only while the drawer is closed; PowerMenu.setOnMenuItemClicks
        // connects it to the @PIMenuMethod handler below.
        if (!getMainActivity().isDrawerOpen())
        {
            MenuItem doneItem = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
            doneItem.setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone()
    {
        if (!isChanged && !isAllChanged)
        {
            getMainActivity().onBackPressed();
        }
        else
        {
            mEmailDialog.show();
            // A header toggle writes its value into every email key in the map, replacing the
            // per-row values.
            if (isAllChanged)
            {
                // push_notifications and vibrate_on_timer_expired are skipped, so a header toggle
                // never changes them; for example, header on with keys a and b gives a:1, b:1,
                // while the two keep their cached values.
                Set<String> keys = notificationMap.keySet();
                for (String x : keys)
                {
                    if (x.equals("push_notifications") || x.equals("vibrate_on_timer_expired"))
                        continue;
                    notificationMap.put(x, isAllChangedValue ? 1 : 0);
                }
            }

            UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>()
            {
                @Override
                public void onErrorReceived(String arg)
                {
                    // On failure the loading dialog is closed with dismissSuper, and the message
                    // is shown only if the fragment still has its activity.
                    mEmailDialog.dismissSuper();
                    if (getMainActivity() != null)
                        getMainActivity().getDialogModule().makeDialog(arg, null);
                }

                @Override
                public void onObjectReceived(JSONObject json)
                {
                    if (UserResponseHelper.isSuccess(json))
                    {
                        mEmailDialog.dismiss();
                        // The cache is rebuilt from a copy of the map that was sent. Clearing
                        // isChanged keeps the following back press from asking about unsaved
                        // changes.
                        UserSettingsCache.getSharedInstance().setData(new UserSettingsObject(new JSONObject(new HashMap<String, Object>(notificationMap))));
                        isChanged = false;
                        if (getMainActivity() != null)
                            getMainActivity().onBackPressed();
                    }
                    else
                    {
                        mEmailDialog.dismissSuper();
                        if (getMainActivity() != null)
                            getMainActivity().getDialogModule().makeDialog(Application.getResourceString(R.string.alert_updating_email_notifications_failed), null);
                    }
                }
            }, notificationMap);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true only when it opens the question, which holds back the navigation. 'Yes'
        // saves through Done, which goes back on success. 'No' clears isChanged before calling
        // back again, so that second press returns false. Only isChanged triggers the question.
        boolean superConsumed = false;
        if (isChanged)
        {
            superConsumed = true;
            getMainActivity().getDialogModule().makeQuestion(getString(R.string.alert_unfinished_changes), "", getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onMenuItemClickDone();
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    isChanged = false;
                    getMainActivity().onBackPressed();
                }
            });
        }
        return superConsumed;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // A user toggle sets every row to the new state and records that state for Done; a toggle
        // caused by the sync in onEmailNotificationChanged clears isAllChanged instead. The flag
        // is reset either way.
        if(!wasFromEmailNotificationChange)
        {
            mAdapter.setAllChecked(isChecked);
            isAllChangedValue = isChecked;
            isAllChanged = true;
        }else
        {
            isAllChanged = false;
        }
        wasFromEmailNotificationChange = false;
    }
}
