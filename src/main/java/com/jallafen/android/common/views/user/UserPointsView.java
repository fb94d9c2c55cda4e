/*
 * Shows the signed-in user's name, avatar and progress to the next level, or a guest name and
 * placeholder avatar when nobody is logged in. refresh reads the cached user info on a background
 * thread and posts the results back to the view. There, setUserName, setUserPoints and
 * setUserProgress write the values. setUserProgress animates the progress bar through a chain of
 * ProgressRunner tasks on mHandler, with mPoints as the target those runners climb toward.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.RoundedTransformation;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateLinearLayout;
import com.lorretor.android.widget.StateImageView;

public class UserPointsView extends PressStateLinearLayout{

    /**
     * Built once from 3 dip converted for the device. Every instance shares it for both the
     * profile image and the guest placeholder.
     */
    public static RoundedTransformation mTransformation = new RoundedTransformation(DeviceInfo.dip(3, Application.getInstance()), 0);

    @PIView
    private TextView userName, pointsForUser;
    @PIView
    private StateImageView image;
    @PIView
    private ProgressBar progressUserPoints;

    /**
     * Target progress in thousandths of a level. New values are compared against it so that an
     * unchanged level does not restart the animation.
     */
    private int mPoints;

    /**
     * Bound to the looper of the thread that constructs the view, so the runners it posts run on
     * that thread.
     */
    private Handler mHandler = new Handler();

    public UserPointsView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI (Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_points);
        pointsForUser.setVisibility(GONE);
        progressUserPoints.setVisibility(GONE);
    }

    protected void setUserName(String name) {
        userName.setText(name);
    }

    protected void setUserPoints(long pointsUntilLevel, int userLevel) {
        // The text names the next level: a user at level 4 reads "... Points to Level 5".
        String pointsForUserText = UnitsWrapper.getThousands(pointsUntilLevel)    + " Points to Level " + (userLevel + 1);
        pointsForUser.setText(pointsForUserText);
    }

    protected void setUserProgress(double levelCompletion) {
        // Scales the completion fraction to thousandths, truncating; for example, 0.4567 becomes
        // 456.
        int tempPoints = (int)(levelCompletion * 1000);
        if (tempPoints != mPoints){
            mPoints = (int) (levelCompletion * 1000);
            // Drops any runner still queued from an earlier animation before starting again from
            // 0, so two chains never write the bar at once.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(new ProgressRunner(0));
        }
    }

    public void refresh() {
        BackgroundExecutor.processOnBackground(new Runnable() {
            @Override
            public void run() {
                // The cache is read off the UI thread. The view work is posted back with post so
                // that it runs on the UI thread.
                final UserInfoObject userInfoObject = UserInfoCache.getSharedInstance().getData();
                UserPointsView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Login state is checked again on the UI thread. The logged-in branch
                        // reads userInfoObject without a null check, so the cache must hold data
                        // whenever isLoggedIn is true.
                        if(UserInfoCache.isLoggedIn()){
                            setUserName(userInfoObject.getNickname());
                            if (User.currentUser() != null && User.currentUser().getIsPremium()) {
                            }
                            setUserPoints(userInfoObject.getPoints_until_next_level(), userInfoObject.getLevel());
                            setUserProgress(userInfoObject.getLevel_completion());
                            // When the profile image url is null or empty, the image view keeps
                            // whatever it showed before.
                            if (StringUtils.stringNotNullOrEmpty(userInfoObject.getProfile_image())) {
                                image.setImage(userInfoObject.getProfile_image())
                                        .transform(mTransformation)
                                        .setPlaceHolder(R.drawable.profile_image_placeholder)
                                        .setCenterCrop()
                                        .resize((int) getResources().getDimension(R.dimen.user_profile_img_width), (int) getResources().getDimension(R.dimen.user_profile_img_height))
                                        .noFade()
                                        .load();
                            }
                        } else {
                            setUserName(Application.getInstance().getString(R.string.guest));
                            // Guests get no progress bar or points line. The placeholder still
                            // goes through the shared rounded transformation.
                            ViewUtils.setViewsGone(progressUserPoints, pointsForUser);
                            image.setImage(R.drawable.profile_image_placeholder).transform(mTransformation).load();
                        }
                    }
                });
            }
        });
    }

    public TextView getUserName(){
        return userName;
    }

    public TextView getPointsForUser(){
        return pointsForUser;
    }

    public StateImageView getImage(){
        return image;
    }

    public ProgressBar getProgressUserPoints(){
        return progressUserPoints;
    }

    // Animates the progress bar up to mPoints in steps of 10 every 20 ms
    private class ProgressRunner implements Runnable {

        private final int start;

        ProgressRunner(int start) {
            this.start = start;
        }

        @Override
        public void run() {
            // With mPoints at 456, the bar shows 0, 10, … 450. The runner at 460 then sets the
            // exact 456 and stops posting, about 920 ms after the start.
            if(start >= mPoints){
                progressUserPoints.setProgress(mPoints);
                mHandler.removeCallbacks(this);
            }else{
                progressUserPoints.setProgress(start);
                mHandler.postDelayed(new ProgressRunner(start + 10), 20);
            }
        }
    }
}
