package com.jallafen.android.common.caches;

import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.lorretor.android.util.StringUtils;

/**
 * User profile cache on the "userinfo" file. When nothing is stored, it hands out a shared guest
 * object so callers get a non-null value. Storing a user with a positive id also starts a refresh
 * through User.getUser. When that refresh resolves without error, it fires
 * SERVICES_USER_INFO_UPDATED on Messenger. The static helpers read flags from whatever getData
 * returns, guest included.
 */
public class UserInfoCache extends SingleObjectCache<UserInfoObject> {

    private static UserInfoCache cache;
    public static final String SERVICES_USER_INFO_UPDATED = "services::user::info::updated";

    public static UserInfoObject guestObject;

    public UserInfoCache() {
        super("userinfo");
    }

    public static UserInfoCache getSharedInstance() {
        if (cache == null) {
            cache = new UserInfoCache();
        }
        return cache;
    }

    /**
     * The guest object is created once and the same instance is reused afterwards.
     */
    private static UserInfoObject setupGuest() {
        if (guestObject == null) {
            guestObject = UserInfoObject.getGuest();
        }
        return guestObject;
    }

    @Override
    public UserInfoObject getData() {
        // Putting the guest into mObject means super.getData returns it without reading the file,
        // and hasData turns true, but nothing is written to disk.
        if (mObject == null) {
            mObject = setupGuest();
        }
        return super.getData();
    }

    @Override
    public void setData(UserInfoObject user) {
        super.setData(user);

        // A null user maps to id 0, so clearing the user starts no refresh.
        Long userId = user != null ? user.getId() : 0L;

        if (userId > 0) {
            // refresh the user and notify listeners once it resolves
            User.getUser(userId, true, new Api.ApiCallback<User, String>() {
                @Override
                public void onBegan() {

                }

                @Override
                public void onResolved(String error, User object) {
                    // The event fires only after a successful fetch that returned a user. The
                    // begin and cached callbacks do nothing.
                    if (error == null && object != null) {
                        Messenger.getInstance().trigger(SERVICES_USER_INFO_UPDATED);
                    }
                }

                @Override
                public void onCached(User object) {

                }
            });

        }
    }

    public static boolean usesMetric(){
        UserInfoObject user = getSharedInstance().getData();
        return (user != null && user.isUses_metric());
    }

    public static boolean isPremium(){
        UserInfoObject user = getSharedInstance().getData();
        return (user != null && user.isPremium());
    }

    /**
     * Logged in means a non-empty auth token and an email other than "GUEST".
     */
    public static boolean isLoggedIn() {
        UserInfoObject object = getSharedInstance().getData();
        return object != null &&
                StringUtils.stringNotNullOrEmpty(object.getAuth_token()) &&
                !"GUEST".equals(object.getEmail());

    }


}
