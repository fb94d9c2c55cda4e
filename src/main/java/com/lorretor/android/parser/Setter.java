package com.lorretor.android.parser;

import java.lang.reflect.Field;

/**
 * Sets one field of one object.
 */
public class Setter {

	private final Field mField;
	private final Object mTarget;

	public Setter(Field field, Object target) {
		mField = field;
		mTarget = target;
	}

	/** A value the field cannot take is logged and the field keeps its value. */
	public void set(Object value) {
		try {
			mField.setAccessible(true);
			mField.set(mTarget, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			ParserLog.printStackTrace(e);
		}
	}
}
