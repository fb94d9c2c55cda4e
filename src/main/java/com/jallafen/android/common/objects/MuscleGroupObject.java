/*
 * Muscle group record that adds a common name to AppObject's uid and name. Its JSON constructor
 * relies on AppObject's parser, and common_name has no initializer that could overwrite the parsed
 * value.
 */
package com.jallafen.android.common.objects;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;

public class MuscleGroupObject extends AppObject {

    @Column
    private String common_name;

    public MuscleGroupObject() {
        super();
    }

    public MuscleGroupObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getId() {
        return this.id;
    }

    public String getCommonName() {
        return this.common_name;
    }

    public void setCommonName(String commonName) {
        this.common_name = commonName;
    }

}
