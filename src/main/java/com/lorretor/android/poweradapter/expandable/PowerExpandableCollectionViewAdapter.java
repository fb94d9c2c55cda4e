package com.lorretor.android.poweradapter.expandable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.setter.IPowerChildViewSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An expandable list adapter over a map: each key is a group, in the map's iteration order, and
 * its list holds the children. Group and child views are built through their classes' (Context)
 * constructors and recycled. A null map shows nothing; setMap does not notify.
 */
public abstract class PowerExpandableCollectionViewAdapter<MAP_CLASS extends Map<GROUP_CLASS, CHILD_LIST>,
		CHILD_LIST extends List<CHILD_CLASS>, GROUP_CLASS, CHILD_CLASS, GROUP_VIEW extends View, CHILD_VIEW extends View>
		extends BaseExpandableListAdapter {

	private Class<GROUP_VIEW> mGroupViewClass;
	private Class<CHILD_VIEW> mChildViewClass;

	protected MAP_CLASS mMap;

	public PowerExpandableCollectionViewAdapter(Class<GROUP_VIEW> groupViewClass, Class<CHILD_VIEW> childViewClass) {
		mGroupViewClass = groupViewClass;
		mChildViewClass = childViewClass;
	}

	public void setMap(MAP_CLASS map) {
		mMap = map;
	}

	/**
	 * Fills a group view; called from getGroupView.
	 */
	public abstract void setGroupViewData(int groupPosition, GROUP_VIEW groupView, GROUP_CLASS group, boolean isExpanded);

	/**
	 * Child views implementing IPowerChildViewSetter get their child; others get no data.
	 */
	public void setChildViewData(int groupPosition, int childPosition, CHILD_VIEW childView, CHILD_CLASS child, boolean isLastChild) {
		if (childView instanceof IPowerChildViewSetter<?>) {
			((IPowerChildViewSetter<CHILD_CLASS>) childView).setChildViewData(child, isLastChild);
		}
	}

	@Override
	public int getGroupCount() {
		return mMap == null ? 0 : mMap.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		CHILD_LIST children = mMap.get(getGroup(groupPosition));
		return children == null ? 0 : children.size();
	}

	/**
	 * The key at that position of the map's iteration order.
	 */
	@Override
	public GROUP_CLASS getGroup(int groupPosition) {
		return new ArrayList<GROUP_CLASS>(mMap.keySet()).get(groupPosition);
	}

	@Override
	public CHILD_CLASS getChild(int groupPosition, int childPosition) {
		return mMap.get(getGroup(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public GROUP_VIEW getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GROUP_VIEW view = PowerAdapterUtils.getView(mGroupViewClass, parent.getContext(), convertView);
		if (view != null) {
			setGroupViewData(groupPosition, view, getGroup(groupPosition), isExpanded);
		}
		return view;
	}

	@Override
	public CHILD_VIEW getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		CHILD_VIEW view = PowerAdapterUtils.getView(mChildViewClass, parent.getContext(), convertView);
		if (view != null) {
			setChildViewData(groupPosition, childPosition, view, getChild(groupPosition, childPosition), isLastChild);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
