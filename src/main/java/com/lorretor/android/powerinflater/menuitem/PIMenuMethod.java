package com.lorretor.android.powerinflater.menuitem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an onMenuItemClickX handler that {@link PowerMenu} attaches to the menu item with id
 * {@link #menuId()}, or, when none is given, to the item whose id is named x.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMenuMethod {
	/** Menu item id; 0 means the id is named by the method name. */
	int menuId() default 0;
}
