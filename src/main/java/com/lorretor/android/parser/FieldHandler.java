package com.lorretor.android.parser;

/**
 * Converts a field's raw data before it is set (registered with ClassFieldMap.putHandler).
 */
public interface FieldHandler<IN, OUT> {

	OUT handleData(IN inData);
}
