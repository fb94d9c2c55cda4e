/*
 * A pressable layout that shows an image with a count badge laid over it. Every constructor runs
 * setupUI, which inflates the layout and fixes the height at 48 dp with a wrap-content width. It
 * then posts a step that makes the image at least as wide as it is tall. setNotificationCount
 * writes the badge text and bases the badge's visibility on whether the count is nonzero.
 * invokeClick fires the view's click listener from code: it calls callOnClick on API 15 and up,
 * and on older versions reaches the listener through reflection.
 */
package com.jallafen.android.common.views.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;

import java.lang.reflect.Field;

/**
 * A pressStateLayout combining the presentation and behavior of a badge overlaid on a drawable image.
 */
public class NotificationBadgeView extends PressStateRelativeLayout {
    @PIView
    private TextView badgeImage;
    @PIView
    private ImageView image;

    public NotificationBadgeView(Context context) {
        super(context);
        setupUI(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {

        PowerInflater.inflate(this, context, R.layout.view_notification_badge);

        // force the view to be square so it resizes dynamically based on the layout's height
        int dip = DeviceInfo.dip(48, context);
        // Plain ViewGroup.LayoutParams carry only a width and height, so any earlier params on
        // this view are replaced by wrap-content width and the fixed height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dip);
        setLayoutParams(layoutParams);

        // Posting defers the step to the message queue, so it runs after this setup has returned
        // rather than before the view has been measured.
        image.post(new Runnable() {
            @Override
            public void run() {
                // View.getMinimumHeight only exists from API 16. Older versions use the measured
                // height instead, which is 0 if no measure pass has run yet.
                if (DeviceInfo.isAboveOrEqualToApiLevel(16)) {
                    image.setMinimumWidth(image.getMinimumHeight());
                } else {
                    image.setMinimumWidth(image.getMeasuredHeight());
                }
            }
        });
    }

    public void setNotificationCount(int count) {
        // The count is shown as plain digits, for example 3 becomes "3". A count of 0 gives a
        // false condition for the badge's visibility.
        badgeImage.setText("" + count);
        ViewUtils.setViewVisibilityWithCondition(count != 0, badgeImage);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void invokeClick() {
        // callOnClick was added in API 15 (ICE_CREAM_SANDWICH_MR1), which is why the @TargetApi
        // annotation is needed and older versions take the reflective path.
        if (DeviceInfo.isAboveOrEqualToApiLevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            callOnClick();
        } else {
            // simulate the click by reaching the click listener through reflection
            try {
                // mListenerInfo is a private field of the framework's View. Any lookup or access
                // failure lands in the catch below, where it is logged and no click happens.
                Field f = View.class.getDeclaredField("mListenerInfo");
                f.setAccessible(true);
                if (f != null) {
                    Object listenerInfo = f.get(this);

                    // The framework creates this holder lazily, so it is null on a view that has
                    // never had a listener registered.
                    if (listenerInfo != null) {
                        Field clickListenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
                        clickListenerField.setAccessible(true);
                        OnClickListener clickListener = (OnClickListener) clickListenerField.get(listenerInfo);

                        if (clickListener != null) {
                            clickListener.onClick(this);
                        }
                    }
                }

            } catch (Exception e) {
                FZLog.throwable("NotificationBadgeView", e);
            }

        }
    }
}
