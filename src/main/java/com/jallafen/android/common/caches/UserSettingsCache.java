package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;

/**
 * Caches the signed-in user's settings. When nothing is stored, getData gives an unsaved object
 * with every setting off, and hasData stays false.
 */
public class UserSettingsCache extends SingleObjectCache<UserSettingsObject> {

    private static UserSettingsCache cache;

    public UserSettingsCache() {
        super("usersettings");
    }

    public static UserSettingsCache getSharedInstance() {
        if (cache == null) {
            cache = new UserSettingsCache();
        }
        return cache;
    }

    @Override
    public UserSettingsObject getData() {
        UserSettingsObject settings = super.getData();
        return settings != null ? settings : new UserSettingsObject(new JSONObject());
    }
}
