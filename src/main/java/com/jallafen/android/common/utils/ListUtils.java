package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.util.FZLog;

import java.util.List;

public class ListUtils {

    /**
     * Adds one object per element, built with the class's (JSONObject) constructor, and returns
     * the given list. Elements that fail to build are logged and skipped.
     */
    public static <T, L extends List<T>> L getListFromJson(Class<T> objectClass, JSONArray array, L into) {
        for (int i = 0; i < array.size(); i++) {
            try {
                into.add(objectClass.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            } catch (Throwable t) {
                FZLog.d("ListUtils", objectClass.getSimpleName() + " at " + i + ": " + t);
            }
        }
        return into;
    }
}
