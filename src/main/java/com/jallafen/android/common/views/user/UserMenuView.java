/*
 * Builds the menu's user header from a UserPointsView and three label-and-value cells for level,
 * rank and points. setupUI colours the cells and hides the stats view once. refresh must be called
 * to fill the cells; it reads the cached user info and asks the points view to refresh itself.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.TwoTextView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.NumberFormat;

public class UserMenuView extends RelativeLayout {

    @PIView
    private TwoTextView level, rank, points;
    @PIView
    private UserPointsView userPointsView;
    @PIView
    private View statsView;

    public UserMenuView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_menu);
        // Every cell gets the same orange main text and grey sub text.
        setTextColors(context, level, rank, points);
        // Only the points line of the embedded UserPointsView is recoloured; its name text keeps
        // its own colour.
        TextView userName = userPointsView.getPointsForUser();
        userName.setTextColor(context.getResources().getColor(android.R.color.white));
        statsView.setVisibility(GONE);
    }

    private void setTextColors(Context context, TwoTextView... twoTextView) {
        for(TwoTextView textView : twoTextView) {
            textView.setMainTextColor(context.getResources().getColor(R.color.menu_player_stats_orange));
            textView.setSubTextColor(context.getResources().getColor(R.color.menu_player_stats_grey));
        }
    }

    public void refresh() {
        UserInfoObject user = UserInfoCache.getSharedInstance().getData();
        userPointsView.refresh();
        level.setSubText(getResources().getString(R.string.level));
        rank.setSubText(getResources().getString(R.string.rank).toUpperCase());
        points.setSubText(getResources().getString(R.string.points).toUpperCase());
        level.setPressStateDisabled(true);
        rank.setPressStateDisabled(true);
        points.setPressStateDisabled(true);

        // With no cached user, each value shows "---" rather than keeping the previous user's
        // numbers.
        if (user != null ) {
            level.setMainText("" + user.getLevel());
            // The rank is grouped for the default locale; for example, 12345 shows as "12,345" in
            // an English locale.
            rank.setMainText("" + NumberFormat.getInstance().format(user.getRank()));
            points.setMainText("" + UnitsWrapper.getThousands(user.getPoints()));
        } else {
            level.setMainText("---");
            rank.setMainText("---");
            points.setMainText("---");
        }
    }

}
