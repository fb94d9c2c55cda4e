package com.lorretor.android.poweradapter.array;

import android.view.View;

import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link PowerObjectViewAdapter} filled from an array; the array is copied into a list, so the
 * list operations work on it too.
 */
public class PowerArrayObjectViewAdapter<OBJECT_CLASS, VIEW_CLASS extends View>
		extends PowerObjectViewAdapter<List<OBJECT_CLASS>, OBJECT_CLASS, VIEW_CLASS> {

	// Element class of the arrays this adapter shows
	protected Class<OBJECT_CLASS> mObjectClass;

	public PowerArrayObjectViewAdapter(Class<VIEW_CLASS> viewClass, Class<OBJECT_CLASS> objectClass) {
		super(viewClass);
		mObjectClass = objectClass;
	}

	public PowerArrayObjectViewAdapter(Class<VIEW_CLASS> viewClass, Class<OBJECT_CLASS> objectClass, OBJECT_CLASS[] objects) {
		this(viewClass, objectClass);
		setObjects(objects);
	}

	/**
	 * Replaces the shown objects; a null array shows nothing.
	 */
	public void setObjects(OBJECT_CLASS[] objects) {
		setObjects(objects == null ? null : new ArrayList<OBJECT_CLASS>(Arrays.asList(objects)));
	}
}
