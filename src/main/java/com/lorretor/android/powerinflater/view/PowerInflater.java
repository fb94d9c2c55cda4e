package com.lorretor.android.powerinflater.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.utils.PowerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Inflates a layout for an object (a view, fragment, activity, dialog or any other object) and
 * binds it: @{@link PIView} fields get their views, then the @{@link PIMethod} methods of the
 * object's class and its non-android superclasses are run or attached by their name prefix.
 * Ids that the layout lacks are skipped: the field stays null and the method is not bound.
 */
public class PowerInflater {

	private static final String SETUP = "setup";
	private static final String ON_CLICK = "onClick";
	private static final String ON_CHECKED_CHANGED = "onCheckedChanged";
	private static final String ON_ITEM_SELECTED = "onItemSelected";
	private static final String[] PREFIXES = {SETUP, ON_CLICK, ON_CHECKED_CHANGED, ON_ITEM_SELECTED};

	/**
	 * A ViewGroup target gets the layout attached to it and is returned; for any other target the
	 * unattached root of the layout is returned. The fields are bound before any setup method
	 * runs, and setup methods run before this returns.
	 */
	public static View inflate(Object target, Context context, int layoutResId) {
		View root;
		if (target instanceof ViewGroup) {
			LayoutInflater.from(context).inflate(layoutResId, (ViewGroup) target, true);
			root = (View) target;
		}
		else {
			root = LayoutInflater.from(context).inflate(layoutResId, null);
		}
		for (Field f : PowerUtils.getFields(target.getClass(), PIView.class)) {
			View view = findView(context, root, f.getAnnotation(PIView.class).id(), f.getName());
			if (view != null) {
				PowerUtils.setField(f, target, view);
			}
		}
		bindMethods(target, context, root, false);
		return root;
	}

	/**
	 * Runs the setupX methods again with the views found under root; listeners are not touched.
	 */
	public static void invokeSetupMethods(Object target, Context context, View root) {
		bindMethods(target, context, root, true);
	}

	/**
	 * Sets every @PIView field of the object's hierarchy to null, so the views can be collected.
	 */
	public static void nullOutViews(Object target) {
		for (Field f : PowerUtils.getFields(target.getClass(), PIView.class)) {
			PowerUtils.setField(f, target, null);
		}
	}

	/**
	 * Fills the @PIArg fields from the bundle, as {@link Bundler#loadBundle} does.
	 */
	public static void loadBundle(Object target, Bundle bundle) {
		Bundler.loadBundle(target, bundle);
	}

	/**
	 * Routes the menu's item clicks to the target's onMenuItemClickX handlers, as
	 * {@link PowerMenu#setOnMenuItemClicks} does.
	 */
	public static void setNativeOnMenuItemClicks(Object target, Context context, Menu menu) {
		PowerMenu.setOnMenuItemClicks(target, context, menu);
	}

	private static View findView(Context context, View root, int id, String name) {
		id = PowerUtils.resolveId(context, id, name);
		return id == 0 ? null : root.findViewById(id);
	}

	private static void bindMethods(final Object target, Context context, View root, boolean setupOnly) {
		for (final Method m : PowerUtils.getMethods(target.getClass())) {
			PIMethod annotation = m.getAnnotation(PIMethod.class);
			String prefix = null;
			for (String p : PREFIXES) {
				if (m.getName().startsWith(p)) {
					prefix = p;
				}
			}
			if (annotation == null || prefix == null || (setupOnly && prefix != SETUP)) {
				continue;
			}
			View view = findView(context, root, annotation.id(), PowerUtils.idName(m.getName(), prefix));
			if (view == null) {
				continue;
			}
			if (prefix == SETUP) {
				PowerUtils.invoke(m, target, view);
			}
			else if (prefix == ON_CLICK) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PowerUtils.invoke(m, target, v);
					}
				});
			}
			else if (prefix == ON_CHECKED_CHANGED) {
				CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PowerUtils.invoke(m, target, buttonView, isChecked);
					}
				};
				// Found by name, so a compound view that hands the listener to its inner button
				// works as well as a CompoundButton.
				try {
					view.getClass().getMethod("setOnCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class)
							.invoke(view, listener);
				} catch (Exception e) {
					throw new IllegalStateException(m + ": the view " + view + " takes no OnCheckedChangeListener", e);
				}
			}
			else {
				((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
						PowerUtils.invoke(m, target, parent, position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}
	}
}
