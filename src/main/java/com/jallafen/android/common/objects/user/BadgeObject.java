package com.jallafen.android.common.objects.user;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A badge a user can earn (uid, name and its large image). The user's earned badge ids are in
 * UserInfoObject.getBadges().
 */
public class BadgeObject extends AppObject {

    @Column
    private String highResImage_url;

    public BadgeObject() {
        super();
    }

    public BadgeObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getHighResImage_url() {
        return highResImage_url;
    }
}
