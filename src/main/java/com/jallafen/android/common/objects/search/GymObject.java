package com.jallafen.android.common.objects.search;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A gym (uid and name), stored when a workout names one; the workout keeps its uid.
 */
public class GymObject extends AppObject {

    public GymObject() {
        super();
    }

    public GymObject(JSONObject jsonObject) {
        super(jsonObject);
    }
}
