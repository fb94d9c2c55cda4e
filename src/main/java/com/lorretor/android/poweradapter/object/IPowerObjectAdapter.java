package com.lorretor.android.poweradapter.object;

/**
 * List operations shared by the Power adapters. Each one notifies the adapter's observers.
 */
public interface IPowerObjectAdapter<OBJECT_CLASS> {
	void insertObject(OBJECT_CLASS object, int position);

	void removeObject(OBJECT_CLASS object);

	void clear();
}
