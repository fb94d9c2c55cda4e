package com.lorretor.android.poweradapter;

import android.widget.BaseAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;

import java.util.List;

/**
 * A list adapter backed by a list of objects. A null list counts as empty, and the changes below
 * do nothing on it. setObjects does not notify; the changes do.
 */
public abstract class PowerObjectAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS> extends BaseAdapter
		implements IPowerObjectAdapter<OBJECT_CLASS> {

	// The object set shown by the adapter
	protected LIST_CLASS mObjects;

	public void setObjects(LIST_CLASS objects) {
		mObjects = objects;
	}

	public LIST_CLASS getObjects() {
		return mObjects;
	}

	@Override
	public int getCount() {
		return mObjects == null ? 0 : mObjects.size();
	}

	@Override
	public OBJECT_CLASS getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Index of the object in the list, or -1.
	 */
	public int getItemPosition(OBJECT_CLASS object) {
		return mObjects == null ? -1 : mObjects.indexOf(object);
	}

	@Override
	public void insertObject(OBJECT_CLASS object, int position) {
		if (mObjects != null) {
			mObjects.add(position, object);
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends all the objects.
	 */
	public void insertAll(LIST_CLASS objects) {
		if (mObjects != null) {
			mObjects.addAll(objects);
			notifyDataSetChanged();
		}
	}

	@Override
	public void removeObject(OBJECT_CLASS object) {
		if (mObjects != null) {
			mObjects.remove(object);
			notifyDataSetChanged();
		}
	}

	@Override
	public void clear() {
		if (mObjects != null) {
			mObjects.clear();
			notifyDataSetChanged();
		}
	}
}
