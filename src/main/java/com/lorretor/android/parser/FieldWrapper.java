package com.lorretor.android.parser;

import java.lang.reflect.Field;

/**
 * A field with the handler registered for it, if any.
 */
public class FieldWrapper {

	private final Field mField;
	private volatile FieldHandler mHandler;

	public FieldWrapper(Field field) {
		mField = field;
	}

	public Field toField() {
		return mField;
	}

	public Class getType() {
		return mField.getType();
	}

	public void setAccessible(boolean flag) {
		mField.setAccessible(flag);
	}

	public boolean hasHandler() {
		return mHandler != null;
	}

	void setHandler(FieldHandler<?, ?> handler) {
		mHandler = handler;
	}

	/** Sets the field on target; a registered handler converts the value first. */
	public void set(Object target, Object value) throws IllegalAccessException {
		FieldHandler handler = mHandler;
		mField.set(target, handler != null ? handler.handleData(value) : value);
	}
}
