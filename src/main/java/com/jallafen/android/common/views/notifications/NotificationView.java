/*
 * A row view that renders one NotificationObject: an image, an HTML message, a time string, and a
 * background that shows whether the notification has been read. setObject is the IPowerViewSetter
 * entry point. It takes the notification's own user image, or else the cached current user's
 * profile image. It then sets up loading with a fixed size, a placeholder, an error image and the
 * shared transformation from UserPointsView.
 */
package com.jallafen.android.common.views.notifications;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserPointsView;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;

public class NotificationView extends RelativeLayout implements IPowerViewSetter<NotificationObject> {
    @PIView
    private StateImageView image;

    @PIView
    private TypefacedTextView message;

    @PIView
    private TypefacedTextView timeDisplay;

    public NotificationView(Context context) {
        super(context);
        setupUI(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_notifications);
    }

    @Override
    public void setObject(NotificationObject object) {
        if (StringUtils.stringNotNullOrEmpty(object.getUserimage())) {
            // Every two-character backslash-slash sequence is removed from the image address
            // before it is handed to the image view.
            image.setImage(object.getUserimage().replace("\\/",""));
        }else {
            // If the cache holds no user, no image address is set here and the load below runs
            // with only the placeholder and error settings.
            UserInfoObject userInfoObject = UserInfoCache.getSharedInstance().getData();
            if (null != userInfoObject) {
                image.setImage(userInfoObject.getProfile_image());
            }
        }

        // The dimension values are cast to int, which drops any fractional pixels. load() comes
        // last, after the size, placeholder, transformation and error image are set.
        image.noFade().resize((int)getResources().getDimension(R.dimen.notification_image_width),(int) getResources().getDimension(R.dimen.notification_image_height)).setPlaceHolder(R.drawable.default_image_sm)
                .transform(UserPointsView.mTransformation)
                .setError(R.drawable.default_image_sm).load();

        // Html.fromHtml interprets markup in the notification text, so tags such as bold render as
        // styling rather than as literal text.
        message.setText(Html.fromHtml(object.getString()));

        timeDisplay.setText(DateUtils.getNotificationTimeString(object.getTime()));

        // The image and the row get the same color so they read as one block: light for read
        // notifications, medium for unread ones.
        if (object.isRead()) {
            image.setBackgroundColor(Application.getColorForResource(R.color.cell_normal_light_background_color));
            setBackgroundColor(Application.getColorForResource(R.color.cell_normal_light_background_color));
        }else{
            image.setBackgroundColor(Application.getColorForResource(R.color.cell_normal_medium_background_color));
            setBackgroundColor(Application.getColorForResource(R.color.cell_normal_medium_background_color));
        }
    }
}
