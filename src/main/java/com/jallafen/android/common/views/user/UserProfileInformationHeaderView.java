/*
 * Fills a profile header from a User. It covers the embedded UserPointsView, an about-me text with
 * its divider, rank and points cells, membership length, follower and following counts, a
 * biometrics line and a row of four stat labels with icons. refresh(user) drives everything and
 * can be called again, since each part is overwritten and the stats row is cleared first. The user
 * passed in must not be null, as every step reads from it.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.TwoTextView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.text.NumberFormat;

public class UserProfileInformationHeaderView extends RelativeLayout{

    @PIView
    private UserPointsView userPointsView;
    @PIView
    private View statsView;
    @PIView
    private TwoTextView rank, points;
    @PIView
    private TextView userAboutMe, userMembershipLength, userBiometrics;
    @PIView
    private TwoTextView userFollowers, userFollowing;
    @PIView
    private LinearLayout userStatsLayout;

    public UserProfileInformationHeaderView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserProfileInformationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserProfileInformationHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_profile_header);
        statsView.setVisibility(GONE);
    }

    public void refresh(User user) {
        // Recolours the embedded points view's texts before asking it to reload. That reload reads
        // from the cache, independently of the user passed in here.
        userPointsView.getPointsForUser().setTextColor(getResources().getColor(R.color.exercise_detail_grey));
        userPointsView.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        userPointsView.refresh();

        if (StringUtils.stringNotNullOrEmpty(user.getAboutMe())) {
            userAboutMe.setText(user.getAboutMe());
            // The divider is shown or hidden together with the about-me text, so an empty about-me
            // leaves no stray separator.
            ViewUtils.setViewsVisible(userAboutMe, findViewById(R.id.userDivider));
        } else {
            ViewUtils.setViewsGone(userAboutMe);
            ViewUtils.setViewsGone(this, R.id.userDivider);
        }

        initTwoText(rank, "" + NumberFormat.getInstance().format(user.getRank()), R.string.rank);
        initTwoText(points, UnitsWrapper.getThousands(user.getPoints()), R.string.points);

        setMembershipLength(user);

        userFollowers.setMainText("" + user.getFollowerCount());
        String follower = getResources().getString(R.string.user_followers);
        // Drops the last character of the plural string when the count is exactly 1. Zero and
        // larger counts keep the plural.
        if(user.getFollowerCount() == 1){
            //make it singular
            follower = follower.substring(0, follower.length() - 1);
        }
        userFollowers.setSubText(follower);
        userFollowers.setTextSizes(19, 12);

        userFollowing.setMainText("" + user.getFollowingCount());
        userFollowing.setSubText(getResources().getString(R.string.user_following));
        userFollowing.setTextSizes(19, 12);

        setUserBiometrics(user);
        setUserStats(user);
    }

    /**
     * Gives a rank or points cell its shared look: not pressable, sizes 19 and 12 for main and sub
     * text, a bold main font and an upper-cased label.
     */
    private void initTwoText(TwoTextView twoTextView, String mainText, int subText) {
        twoTextView.setPressStateDisabled(true);
        twoTextView.setTextSizes(19, 12);
        twoTextView.setMainText(mainText);
        twoTextView.getMainText().setFontName(Application.getResourceString(R.string.font_roboto_regular), Typeface.BOLD);
        twoTextView.setSubText(getResources().getString(subText).toUpperCase());
    }

    private void setUserBiometrics(User user) {
        // Pieces are appended in the order gender, height, weight, age, each only when present.
        // Height and weight count only when above zero, and the birthdate only when its millis are
        // non-zero. Weight is rounded to whole units.
        String biometrics = "";
        if (StringUtils.stringNotNullOrEmpty(user.getGender())) {
            biometrics += user.getGender() + " ";
        }
        if (user.getHeight() > 0) {
            biometrics += UnitsWrapper.getUserHeight(user.getHeight());
        }
        if (user.getWeight() > 0) {
            biometrics += " " + Math.round(user.getWeight()) + " " + UnitsWrapper.getWeightUnitsString();
        }
        if (user.getBirthdate().getMillis() != 0) {
            biometrics += DateUtils.getAge(user.getBirthdate().getMillis());
        }
        userBiometrics.setText(biometrics);
    }

    private void setUserStats(User user) {
        // convert weight and cardio where needed
        userStatsLayout.removeAllViews();
        userStatsLayout.addView(getStatsText(UnitsWrapper.getThousands(user.getNumWorkouts()) + " " + getResources().getString(R.string.workouts), R.drawable.profile_time_mask));
        // Total weight and cardio are truncated to long before UnitsWrapper turns them into
        // display strings.
        userStatsLayout.addView(getStatsText(UnitsWrapper.getResolvedWeightString(user.getTotalWeight().longValue()), R.drawable.profile_lbs_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getResolvedDistanceString(user.getTotalCardio().longValue(), false), R.drawable.profile_miles_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getThousands(user.getTotalCalories()) + " " +  getResources().getString(R.string.calories), R.drawable.profile_cals_mask));
    }

    private TypefacedTextView getStatsText(String text, int maskRes) {
        TypefacedTextView textView = new TypefacedTextView(getContext());
        textView.setText(text);
        textView.setFontName(getResources().getString(R.string.font_roboto_regular), Typeface.BOLD);
        textView.setCompoundDrawablePadding(DeviceInfo.dip(10, getContext()));
        Drawable icon = getResources().getDrawable(maskRes);
        // SRC_ATOP recolours only the mask's opaque pixels, so each icon keeps its shape in the
        // light stats color.
        icon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1 on all four labels splits the row's spare space evenly between them.
        linearLayoutParams.weight = 1f;
        int dp5 = DeviceInfo.dip(5, getContext());
        textView.setPadding(0,dp5,0,dp5);
        textView.setLayoutParams(linearLayoutParams);
        return textView;
    }

    public void setMembershipLength(User user) {
        // Membership length is computed from the user's creation time in millis and prefixed with
        // the member_for string and a space.
        userMembershipLength.setText(getResources().getString(R.string.member_for) + " " + DateUtils.getMembershipLength(user.getCreatedAt().getMillis()));
    }
}
