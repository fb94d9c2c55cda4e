package com.lorretor.android.poweradapter.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Wrapper support.v4.view.PagerAdapter class to use the PowerAdapter framework
 */ 
public class PowerPagerAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, VIEW_CLASS extends View>
										extends PagerAdapter
										implements IPowerObjectAdapter<OBJECT_CLASS> {

	// Class of the view instantiated during pager get item
	private Class<VIEW_CLASS> mViewClass;
	
	// The object set to be proccessed by the power adapter
	protected LIST_CLASS mObjects;

	/**
	 * A String unique to this instance which uses a {@link UUID}
	 */
	protected String mInstanceID;
	
	/**
	 * A String representing the date this instance was created
	 */
	protected String mCreationDate;
	
	
	/**
	 * Simple Constructor to ensure mViewClass is set
	 */
	public PowerPagerAdapter(Class<VIEW_CLASS> viewClass) {
		// Class whose public constructor taking a single Context builds each page in
		// instantiateItem.
		mViewClass = viewClass;
		// A new random UUID for each adapter instance.
		mInstanceID = UUID.randomUUID().toString();
		// Creation time as epoch milliseconds in decimal text.
		mCreationDate = "" + new Date().getTime();
	}
	
	/**
	 * Simple Constructor to ensure mViewClass is set and sets the given list to be used in the adapter
	 */
	public PowerPagerAdapter(Class<VIEW_CLASS> viewClass, LIST_CLASS objects) {
		// Chained so the view class, ID and creation date are set before the list is stored.
		this(viewClass);
		setObjects(objects);
	}
	
	/**
	 * Sets the new object list to be displayed.
	 * This replaces the old list.
	 * @param objects
	 */
	protected void setObjects(LIST_CLASS objects) {
		mObjects = objects;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the pager shows no pages.
		return (mObjects == null)?0:mObjects.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the page view itself as its key object, so identity comparison
		// is enough.
		return view == obj;
	}
	
	@Override
	public VIEW_CLASS instantiateItem(ViewGroup container, int position) {
		// If construction fails, null is returned. Later failures return the view, possibly
		// without data or not attached.
		VIEW_CLASS view = null;
		try {
			// Instantiate a new instance of an inflatable layout class
			view = mViewClass.getConstructor(new Class[]{Context.class})
					.newInstance(container.getContext());
			// Set the data
			setViewData(view, position);
			// Add view to the pager
			container.addView(view);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		// The key object is the view returned by instantiateItem, so the cast holds.
		container.removeView((View) view);
	}

	/**
	 * Views not implementing IPowerViewSetter get no data. The unchecked cast assumes the setter
	 * takes OBJECT_CLASS.
	 */
	protected void setViewData(VIEW_CLASS view, int position) {
		// Set the object if implemented
		if(view instanceof IPowerViewSetter<?>) {
			((IPowerViewSetter<OBJECT_CLASS>) view).setObject(getItem(position));
		}
	}
	
	/**
	 *
	 * Creates an abstraction by always supplying {@code 0} as the position for placement.
	 * This will slightly increase processing calls.
	 * @param newObject
	 */
	public void prepend(OBJECT_CLASS newObject) {
		// Existing items each shift one position up.
		insertObject(newObject, 0);
	}
	
	/**
	 * 
	 * Creates an abstraction by always supplying the current count as the position for placement.
	 * This will slightly increase processing calls.
	 * @param newObject
	 */
	public void append(OBJECT_CLASS newObject) {
		// With a null list this is a no-op, because insertObject ignores it.
		insertObject(newObject, getCount());
	}
	
	/**
	 * Allows to access an object by some position.
	 * The implementing list must implement the {@link java.util.List} get method.
	 * @param position int
	 * @return item at position from implementing list
	 */
	public OBJECT_CLASS getItem(int position) {
		try {
			// A null list throws NullPointerException here, not the rewrapped exception.
			return mObjects.get(position);
		}
		catch(IndexOutOfBoundsException ie) {
			// Same exception type, with the position and size in the message, e.g. "Position: 5
			// from size: 3".
			throw new IndexOutOfBoundsException("Position: " + position + " from size: " + mObjects.size() + " is out of bounds");
		}
	}
	
	@Override
	public void insertObject(OBJECT_CLASS object, int position) {
		// A null list is ignored silently and no change is notified.
		if(mObjects != null) {
			// The position must be in 0..size or List.add throws.
			mObjects.add(position, object);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void removeObject(OBJECT_CLASS object) {
		if(mObjects != null) {
			// Removes only the first equal element. Listeners are notified even if nothing
			// matched.
			mObjects.remove(object);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void clear() {
		if(mObjects != null) {
			mObjects.clear();
			notifyDataSetChanged();
		}
	}
}
