/*
 * Builds the side-menu entries from string resources: a navigation header always comes first, then
 * one entry for each tab name found in the cached settings, in a fixed order. The constructor
 * registers with the Messenger and builds the list at once, and every user-info-updated message
 * rebuilds it. The entry equal to the navigation string gets view type 1 and a smaller, bold,
 * uppercase header style on a coloured background; every other entry is type 0.
 */
package com.jallafen.android.common.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Settings;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Messenger;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.util.ObjectUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter implements Messenger.Observer {

    private List<String> items;

    public MenuAdapter() {
        items = new ArrayList<String>();

        // The adapter registers for the same message name that handleMessage checks, so refresh
        // runs whenever user info changes.
        Messenger.getInstance().register("services::user::info::updated", this);

        refresh();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Types are chosen by text, not by position: any entry whose text equals the navigation string
     * is styled as a header.
     */
    @Override
    public int getItemViewType(int position) {
        Resources res = Application.getInstance().getResources();
        String title = getItem(position);

        if (!ObjectUtils.equals(title, res.getString(R.string.menu_navigation))) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new text view is built on every call and the passed-in view is not used, so each row
        // gets its styling fresh.
        TypefacedTextView tempText = new TypefacedTextView(Application.getInstance());
        Resources res = Application.getInstance().getResources();

        if (getItemViewType(position) == 0) {
            tempText.setTextSize(16);
            tempText.setText(getItem(position));

            tempText.setFontName(viewGroup.getContext().getString(R.string.font_roboto_light));

            // Vertical padding is half the horizontal, rounded down by integer division: if dip
            // returns 45, the padding is 45 left and right and 22 top and bottom.
            int dip = DeviceInfo.dip(30, Application.getInstance());
            tempText.setPadding(dip, dip / 2, dip, dip / 2);

        } else {
            tempText.setTextSize(12);
            // Headers use half the normal base padding and the same half-height rule for top and
            // bottom.
            int dip = DeviceInfo.dip(15, Application.getInstance());
            tempText.setPadding(dip, dip / 2, dip, dip / 2);

            tempText.setTextColor(res.getColor(R.color.menu_title_header_text_color));
            tempText.setText(getItem(position).toUpperCase());

            tempText.setBackgroundColor(res.getColor(R.color.menu_title_header_bg));
            tempText.setFontName(viewGroup.getContext().getString(R.string.font_roboto_light), Typeface.BOLD);

        }

        return tempText;
    }

    @Override
    public void handleMessage(String name, Map<String, ?> data) {
        if (name.equals("services::user::info::updated")) {
            refresh();
        }
    }

    public void refresh() {
        // A fresh list replaces the old one instead of being cleared, so the old entries stay
        // intact until notifyDataSetChanged runs.
        items = new ArrayList<String>();

        Resources res = Application.getInstance().getResources();
        items.add(res.getString(R.string.menu_navigation));

        // With no cached settings, only the navigation header is listed.
        Settings settings = Settings.cachedSettings();

        if (settings != null && settings.getTabs().contains("exercises")) {
            items.add(res.getString(R.string.menu_exercises));
        }

        if (settings != null && settings.getTabs().contains("plans")) {
            items.add(res.getString(R.string.menu_plans));
        }

        if (settings != null && settings.getTabs().contains("groups")) {
            items.add(res.getString(R.string.menu_groups));
        }

        if (settings != null && settings.getTabs().contains("activity")) {
            items.add(res.getString(R.string.menu_activity));
        }

        // Premium users who are not trainers and have no assigned trainer get the default
        // conversations label. Any other premium user, such as a trainer or someone with an
        // assigned trainer, gets the trainer label. Non-premium users or no current user get no
        // messages entry.
        if (settings != null && settings.getTabs().contains("messages")) {
            User currentUser = User.currentUser();
            if (currentUser != null && User.currentUser().getIsPremium() && !User.currentUser().hasAssignedTrainer() && !currentUser.getIsTrainer()) {
                items.add(res.getString(R.string.menu_conversations_default));

            } else if (currentUser != null && User.currentUser().getIsPremium()) {
                items.add(res.getString(R.string.menu_conversations_trainer));
            }
        }

        if (settings != null && settings.getTabs().contains("settings")) {
            items.add(res.getString(R.string.menu_settings));
        }

        notifyDataSetChanged();
    }
}
