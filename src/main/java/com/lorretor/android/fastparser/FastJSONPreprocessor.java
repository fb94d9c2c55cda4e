package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;

/**
 * Turns a response body into fastjson values: an object gives a JSONObject, an array a
 * JSONArray, an empty body null. A body that is not JSON throws a JSONException.
 */
public class FastJSONPreprocessor<T> {

	@SuppressWarnings("unchecked")
	public T process(Object data) {
		if (data instanceof String) {
			String body = ((String) data).trim();
			return body.isEmpty() ? null : (T) JSON.parse(body);
		}
		return (T) data;
	}
}
