package com.lorretor.android.poweradapter.view;

import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.PowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;

import java.util.List;

/**
 * A list adapter whose rows are views of one class, built through its (Context) constructor and
 * recycled.
 */
public class PowerObjectViewAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, VIEW_CLASS extends View>
		extends PowerObjectAdapter<LIST_CLASS, OBJECT_CLASS> {

	// Class of the row views
	private Class<VIEW_CLASS> mViewClass;

	public PowerObjectViewAdapter(Class<VIEW_CLASS> viewClass) {
		mViewClass = viewClass;
	}

	public PowerObjectViewAdapter(Class<VIEW_CLASS> viewClass, LIST_CLASS objects) {
		this(viewClass);
		setObjects(objects);
	}

	/**
	 * Reuses convertView when it is of the view class, then sets the row's data. Returns null if
	 * no view can be built.
	 */
	@Override
	public VIEW_CLASS getView(int position, View convertView, ViewGroup parent) {
		VIEW_CLASS view = PowerAdapterUtils.getView(mViewClass, parent.getContext(), convertView);
		if (view != null) {
			setViewData(view, position);
		}
		return view;
	}

	/**
	 * Views not implementing IPowerViewSetter get no data; subclasses override this to fill
	 * their views.
	 */
	public void setViewData(VIEW_CLASS view, int position) {
		if (view instanceof IPowerViewSetter<?>) {
			((IPowerViewSetter<OBJECT_CLASS>) view).setObject(getItem(position));
		}
	}
}
