/*
 * A PlanObject subtype that adds no fields or behavior of its own.
 */
package com.jallafen.android.common.objects.plans;

import com.alibaba.fastjson.JSONObject;

public class CustomPlanObject extends PlanObject {
    public CustomPlanObject() {
    }

    public CustomPlanObject(JSONObject objectData) {
        super(objectData);
    }
}
