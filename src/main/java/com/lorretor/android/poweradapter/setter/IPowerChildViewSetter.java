package com.lorretor.android.poweradapter.setter;

/**
 * A child view of an expandable Power adapter; it gets its child object and whether it is the
 * group's last child.
 */
public interface IPowerChildViewSetter<T> {
	void setChildViewData(T data, boolean isLastChild);
}
