/*
 * A cell showing an image above a title and subtitle, filled from a ProfileItemObject. setupUI
 * makes the image as wide as its parent, and its height is half of the screen width minus a fixed
 * padding; setImageDimens can replace that size. setProfileItem uses the item's drawable resource
 * when it is positive and its URL otherwise. Both paths defer loading with post and fall back to a
 * default drawable when there is no source or the image has no measured size yet.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.user.ProfileItemObject;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateLinearLayout;
import com.lorretor.android.widget.StateImageView;

public class ProfileItemCell extends PressStateLinearLayout {
    /**
     * 40dp in pixels, computed once from the application context when the class loads and shared
     * by all cells.
     */
    private static int sImagePadding = DeviceInfo.dip(40,
            Application.getInstance());

    @PIView
    private StateImageView profileImage;

    @PIView
    private TextView title, subtitle;

    private ProfileItemObject profileItem;

    public ProfileItemCell(Context context) {
        super(context);
        setupUI(context);
    }

    public ProfileItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public ProfileItemCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_profile_item_cell);
        // Example: on a 1080 px wide screen where the padding comes to 120 px, the height is (1080
        // - 120) / 2 = 480 px.
        int imageHeight = (Application.getInstance().getResources().getDisplayMetrics().widthPixels - sImagePadding) / 2;
        profileImage.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    /**
     * A null or empty url shows the default image at once; otherwise loading waits for post so the
     * image view has a chance to be measured first.
     */
    public void setImageUrl(final String url) {
        if (StringUtils.stringNotNullOrEmpty(url)) {
            profileImage.post(new Runnable() {

                @Override
                public void run() {
                    // A zero width or height means the view has no size yet, and the default image
                    // is shown instead of the URL.
                    if (profileImage.getMeasuredWidth() > 0 && profileImage.getMeasuredHeight() > 0) {

                        profileImage.setImage(url).load();
                        profileImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The background is cleared only when the real image loads; the default
                        // image keeps whatever background the layout gave it.
                        profileImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                    } else {

                        profileImage.setImage(R.drawable.default_image_lg).load();
                        profileImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    }
                }
            });

        } else {

            profileImage.setImage(R.drawable.default_image_lg)
                    .load();
            profileImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

        }
    }

    public void setImageResource(final int res) {
        // Zero or negative values count as no resource and show the default image immediately;
        // positive ones take the same deferred path as setImageUrl.
        if(res > 0) {
            profileImage.post(new Runnable() {
                @Override
                public void run() {
                    if (profileImage.getMeasuredWidth() > 0 && profileImage.getMeasuredHeight() > 0) {

                        profileImage.setImage(res).load();
                        profileImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                        profileImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                    } else {

                        profileImage.setImage(R.drawable.default_image_lg).load();
                        profileImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    }
                }
            });
        } else {
            profileImage.setImage(R.drawable.default_image_lg)
                    .load();
            profileImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

        }
    }

    /**
     * The item is kept for getProfileItem. A positive image resource wins, so the URL is used only
     * when the resource is 0 or less.
     */
    public void setProfileItem(ProfileItemObject profileItem) {
        this.profileItem = profileItem;
        setTitle(this.profileItem.getTitle());
        setSubtitle(this.profileItem.getSubtitle());
        if(this.profileItem.getImageResource() > 0) {
            setImageResource(this.profileItem.getImageResource());
        } else {
            setImageUrl(this.profileItem.getImageURL());
        }
    }

    public int getImagePadding() {
        return sImagePadding;
    }

    /**
     * Replaces the width-filling size from setupUI with exact pixel dimensions and then calls
     * setCenterCrop on the image.
     */
    public void setImageDimens(int imageWidth, int imageHeight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        profileImage.setLayoutParams(params);
        profileImage.setCenterCrop();
    }

    public ProfileItemObject getProfileItem() {
        return profileItem;
    }
}
