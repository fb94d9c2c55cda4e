package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.StringUtils;

public class UserResponseHelper {

    /**
     * Check if a user has signed up succesfully by the presense of an auth_token in the json
     *
     * @param jsonObject fetched from the server
     * @return true if a non-empty auth_token is present
     */
    public static boolean isSignupSuccess(JSONObject jsonObject) {
        if (jsonObject.containsKey("auth_token")) {
            return StringUtils.stringNotNullOrEmpty(jsonObject.getString("auth_token"));
        } else {
            return false;
        }
    }

    /**
     * A missing key, or a value that is not an Integer, JSONArray or Boolean (such as the string
     * "1"), counts as failure. An Integer counts only when it equals 1.
     */
    public static boolean isSuccess(final JSONObject jsonObject){
        if (jsonObject.containsKey("success")) {
            Object object = jsonObject.get("success");

            if(object instanceof Integer){
                int value = jsonObject.getIntValue("success");
                if(value == 1){
                    return true;
                }
            }else if(object instanceof JSONArray){
                return ((JSONArray) object).size() > 1;
            }else if(object instanceof Boolean){
                return jsonObject.getBoolean("success");
            }
        }

        return false;
    }

    /**
     * Parse the error message from logging in
     *
     * @param jsonObject fetched from the server
     * @return string error message
     */
    public static String getLoginErrorMessage(final JSONObject jsonObject) {
        return getLoginSignupErrorMessage(jsonObject, "");
    }

    public static String getSignupErrorMessage(final JSONObject jsonObject) {
        return getLoginSignupErrorMessage(jsonObject, "");
    }

    /**
     * Field errors are appended after the given message. An explicit failed "success" value
     * replaces them with the generic login message.
     */
    protected static String getLoginSignupErrorMessage(final JSONObject jsonObject, final String message) {

        String error = message;

        if (jsonObject != null) {

            if (jsonObject.containsKey("success") && !isSuccess(jsonObject)) {
                error += Application.getResourceString(R.string.login_error_message);
            } else {
                if (jsonObject.containsKey("email")) {
                    JSONArray email = jsonObject.getJSONArray("email");
                    // For ["taken","invalid"] this appends "Email: taken,invalid\n".
                    error += "Email: " + getCommaString(email);
                }

                if (jsonObject.containsKey("password")) {
                    JSONArray password = jsonObject.getJSONArray("password");
                    error += "Password: " + getCommaString(password);
                }

                if (jsonObject.containsKey("nickname")) {
                    JSONArray nickname = jsonObject.getJSONArray("nickname");
                    error += "Nickname: " + getCommaString(nickname);
                }
            }
        }

        return error;
    }

    /**
     * Parse the error message from editing the profile
     *
     * @param jsonObject fetched from the server
     * @return string error message
     */
    public static String getEditProfileErrorMessage(final JSONObject jsonObject) {

        String error = Application.getResourceString(R.string.alert_profile_edit_error);

        if (jsonObject != null && jsonObject.containsKey("success")) {
            Object successObject = jsonObject.get("success");

            if (successObject instanceof JSONArray) {
                // Only the first array element is added, on its own line.
                error += "\n" + ((JSONArray) successObject).getString(0);
            }
        }

        return error;
    }

    /**
     * get a string from the json arrays with each error being comma separated
     *
     * @param message the array of error messages
     */
    private static String getCommaString(final JSONArray message) {
        // Items are comma-separated, and the last one ends in a newline, so consecutive field
        // errors stay on separate lines. An empty array yields "".
        String error = "";
        for (int idx = 0; idx < message.size(); idx++) {
            error += message.getString(idx);
            if (idx != message.size() - 1) {
                error += ",";
            } else {
                error += "\n"; //new line for multiple errors
            }
        }
        return error;
    }

    public static boolean isFavoriteNotFound(final String response){

        // Any exception, including input that is not JSON, results in false.
        try{
            JSONObject jsonObject = JSON.parseObject(response);

            if(jsonObject != null && jsonObject.containsKey("status")){
                // getString turns a numeric 404 into "404", so both the string and the number
                // forms match.
                String value = jsonObject.getString("status");

                if(value.equals("404")){
                    return true;
                }
            }
        }catch (Exception e){

        }

        return false;
    }
}
