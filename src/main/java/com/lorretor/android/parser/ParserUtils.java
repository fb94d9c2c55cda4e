package com.lorretor.android.parser;

import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;

import java.lang.reflect.Array;

public class ParserUtils {

	/**
	 * The value as the given type: null and values already of the type as they are, a JSONObject
	 * parsed into a new instance (by the given parser, or a FastJSONParser if null), anything else
	 * through the type's String constructor (primitives through their wrapper's), so 42 for
	 * int.class gives Integer 42.
	 *
	 * @throws Exception when the value cannot be converted
	 */
	public static Object getValue(Parser parser, Class<?> type, Object value) throws Exception {
		if (value == null || type.isInstance(value))
			return value;
		if (value instanceof JSONObject)
			return (parser != null ? parser : new FastJSONParser<Object>()).parse(type, value);
		Class<?> valueType = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
		return valueType.getConstructor(String.class).newInstance(value.toString());
	}
}
