package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.util.StringUtils;

public class AppResponseHelper {

    /**
     * Checks whether a response has data and no error happened
     *
     * @param response  the RequestResponse object returned from the server
     * @param throwable the throwable of the request, if any
     * @param error     the error of the request, if any
     * @return true if the response can be processed
     */
    public static boolean isValidResponse(RequestResponse response, Throwable throwable, String error) {
        // Any non-empty error string makes the response invalid, even when data is present.
        return response != null && response.getData() != null && throwable == null && StringUtils.stringNullOrEmpty(error);
    }

    /**
     * A missing "success" key counts as success.
     */
    public static boolean hasSuccess(JSONObject jsonObject) {
        boolean success = true;
        if (jsonObject.containsKey("success")) {
            success = jsonObject.getBoolean("success");
        }

        return success;
    }

    public static String getErrorMessage(final JSONObject jsonObject) {
        String error;
        if (jsonObject.containsKey("message")) {
            error = jsonObject.getString("message");
        } else {
            // Without a "message" key the profile-edit error text is used, whatever the request
            // was.
            error = UserResponseHelper.getEditProfileErrorMessage(jsonObject);
        }
        return error;
    }
}
