package com.lorretor.android.parser.json;

import com.lorretor.android.fastparser.FastJSONParser;

/**
 * Parses fastjson trees with the field rules of FastJSONParser. Callers name the input types as
 * JSONObject and JSONArray, the only ones it reads.
 */
public class JSONParser<Result, InputType, ListInputType> extends FastJSONParser<Result> {
}
