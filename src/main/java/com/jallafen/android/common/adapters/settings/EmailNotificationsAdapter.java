/*
 * Shows eight email notification switches. Each is built from a label, the current flag from the
 * user settings, and the settings key it stands for. A bound switch writes its new state back into
 * its item and reports that item to the change listener. setAllChecked turns every item on or off,
 * and shouldCheck tells whether any item is still on.
 */
package com.jallafen.android.common.adapters.settings;

import android.widget.CompoundButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.views.TextSwitchView;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;

public class EmailNotificationsAdapter extends PowerArrayObjectViewAdapter<EmailNotificationObject, TextSwitchView> {

    private EmailNotificationChangeListener mListener;

    /**
     * Reads the user settings from the shared cache, so that cache must hold data before this
     * constructor runs.
     */
    public EmailNotificationsAdapter() {
        this(UserSettingsCache.getSharedInstance().getData());
    }

    public EmailNotificationsAdapter(UserSettingsObject userSettingsObject) {
        super(TextSwitchView.class, EmailNotificationObject.class);

        EmailNotificationObject[] notificationObjects = new EmailNotificationObject[]{
            new EmailNotificationObject(Application.getResourceString(R.string.settings_new_follower), userSettingsObject.isNew_follower_notification(), "new_follower_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_high_five), userSettingsObject.isHigh_five_notification(), "high_five_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_comments), userSettingsObject.isComment_notification(), "comment_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_upcoming_workouts), userSettingsObject.isUpcoming_workout_notification(), "upcoming_workout_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_setting_new_records), userSettingsObject.isRecord_notification(), "record_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_reminders), userSettingsObject.isReminder_notification(), "reminder_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_group_discussion), userSettingsObject.isGroup_discussion_notification(), "group_discussion_notification"),
            new EmailNotificationObject(Application.getResourceString(R.string.settings_staff_emails), userSettingsObject.isWeighttraining_staff_emails(), "weighttraining_staff_emails")
        };

        setObjects(notificationObjects);
    }

    public interface EmailNotificationChangeListener {
        public void onEmailNotificationChanged(EmailNotificationObject object);
    }

    public void setEmailNotificationChangeListener(EmailNotificationChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setViewData(final TextSwitchView view, final int position) {
        EmailNotificationObject notificationObject = getItem(position);
        view.setText(notificationObject.getName());

        // The old listener is removed before setChecked, so binding a recycled switch does not
        // fire the previous row's listener and change that row's item.
        view.setOnCheckedChangeListener(null);
        view.setChecked(notificationObject.isSelected());
        // The view id holds the bound position, and the listener reads it back when toggled, so it
        // acts on the row the view currently shows.
        view.setId(position);
        view.setBackgroundColor(Application.getColorForResource(android.R.color.white));

        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is updated and reported only while a listener is registered; otherwise
                // a toggle leaves the item's flag as it was.
                if (mListener != null) {
                    EmailNotificationObject emailNotificationObject = getItem(view.getId());
                    emailNotificationObject.setSelected(isChecked);

                    mListener.onEmailNotificationChanged(emailNotificationObject);
                }
            }
        });
    }

    /**
     * Sets the flag on every item, then redraws so all switches show it.
     */
    public void setAllChecked(boolean lock) {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setSelected(lock);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns true if at least one item is selected: flags off, on, off give true, and an adapter
     * with no items gives false.
     */
    public boolean shouldCheck() {
        boolean shouldCheck = false;

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isSelected()) {
                shouldCheck = true;
            }
        }

        return shouldCheck;
    }
}
