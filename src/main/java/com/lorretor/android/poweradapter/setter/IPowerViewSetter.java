package com.lorretor.android.poweradapter.setter;

/**
 * A view that shows one object; the Power adapters hand it the object of its position.
 */
public interface IPowerViewSetter<T> {
	void setObject(T object);
}
