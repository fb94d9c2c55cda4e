package com.lorretor.android.powerinflater.menuitem;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.utils.PowerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Wires the items of a menu to the target's onMenuItemClickX handlers.
 */
public class PowerMenu {

	private static final String PREFIX = "onMenuItemClick";

	/**
	 * Call after the items are added. Each onMenuItemClickX handler (marked @PIMenuMethod or
	 * @PIMethod) handles the item with its annotation's id, or with the id named x; the handler
	 * gets the item if it declares it, and the click counts as consumed. Items with no handler and
	 * handlers with no item are left alone. @PIMenuItem fields get the item named like them.
	 */
	public static void setOnMenuItemClicks(final Object target, Context context, Menu menu) {
		for (Field f : PowerUtils.getFields(target.getClass(), PIMenuItem.class)) {
			int id = PowerUtils.resolveId(context, 0, f.getName());
			MenuItem item = id == 0 ? null : menu.findItem(id);
			if (item != null) {
				PowerUtils.setField(f, target, item);
			}
		}
		for (final Method m : PowerUtils.getMethods(target.getClass())) {
			if (!m.getName().startsWith(PREFIX)) {
				continue;
			}
			PIMenuMethod menuMethod = m.getAnnotation(PIMenuMethod.class);
			int id = menuMethod != null ? menuMethod.menuId() : m.getAnnotation(PIMethod.class).id();
			id = PowerUtils.resolveId(context, id, PowerUtils.idName(m.getName(), PREFIX));
			MenuItem item = id == 0 ? null : menu.findItem(id);
			if (item != null) {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem clicked) {
						PowerUtils.invoke(m, target, clicked);
						return true;
					}
				});
			}
		}
	}
}
