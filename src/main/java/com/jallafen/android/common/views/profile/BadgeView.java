/*
 * Shows one badge as a title and a remote image, darkened when the current user has not earned it.
 * setObject stores the badge, sets the title and starts the image load. Because the view registers
 * itself as the image listener, onImageLoaded then applies the achieved or darkened look once a
 * drawable exists. Achievement is checked against the badge ids in the shared user info cache.
 */
package com.jallafen.android.common.views.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;

public class BadgeView extends PressStateFrameLayout implements IPowerViewSetter<BadgeObject>, StateImageView.URLImageListener {

    @PIView
    private TextView badgeTitle;

    /**
     * Kept so that onImageLoaded, which only receives the image view, can look up which badge it
     * belongs to.
     */
    private BadgeObject mBadge;

    @PIView
    private StateImageView badgeImage;

    public BadgeView(Context context) {
        super(context);
        setupUI(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_badge);
        setBackgroundColor(Color.WHITE);
        // Without this registration onImageLoaded never fires, and the loaded image is never
        // tinted.
        badgeImage.setURLImageListener(this);
    }

    public void setAchieved(boolean on) {
        // When no drawable has loaded yet this does nothing, which is why onImageLoaded calls it
        // again.
        Drawable badgeDraw = badgeImage.getImageView().getDrawable();
        if (badgeDraw != null) {
            if (!on) {
                // 0x99000000 is black at alpha 0x99 (153 of 255). Laid with SRC_ATOP, it darkens
                // only the image's own pixels, so transparent areas around the badge stay clear.
                badgeImage.getImageView().setColorFilter(new PorterDuffColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP));
                badgeImage.getImageView().setImageDrawable(badgeDraw);
            } else {
                badgeDraw.setColorFilter(null);
                badgeImage.getImageView().setImageDrawable(badgeDraw);
            }
        }
    }

    @Override
    public void setObject(final BadgeObject badgeObject) {
        this.mBadge = badgeObject;
        badgeTitle.setText(badgeObject.getName());
        // Posted so that it runs after layout, when getMeasuredHeight is known. The image is then
        // loaded as a square of that height.
        badgeImage.post(new Runnable() {
            @Override
            public void run() {
                badgeImage.setImage(badgeObject.getHighResImage_url());
                badgeImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                badgeImage.resize(badgeImage.getMeasuredHeight(), badgeImage.getMeasuredHeight()).setPlaceHolder(R.color.login_bg_color).load();
            }
        });
        // The badge is highlighted while it is not yet achieved.
        setHighlighted(!isAchieved(badgeObject.getId()));
    }

    @Override
    public void onImageLoaded(StateImageView imageView) {
        setAchieved(isAchieved(mBadge.getUId()));
    }

    /**
     * A user info without a badges list, such as the guest stand-in, counts as having none.
     */
    private static boolean isAchieved(String badgeId) {
        UserInfoObject userInfo = UserInfoCache.getSharedInstance().getData();
        // Badge ids are parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException. The list is then checked for the boxed Integer.
        return userInfo != null && userInfo.getBadges() != null
                && userInfo.getBadges().contains(Integer.valueOf(badgeId));
    }

    @Override
    public void onImageFailed(StateImageView imageView) {

    }

}
