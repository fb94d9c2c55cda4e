package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that {@link PowerInflater} binds by its name: setupX(view) runs during
 * inflation, onClickX, onCheckedChangedX and onItemSelectedX become the view's listeners and
 * onMenuItemClickX handles the menu item. X with its first letter lower-cased is the id's name
 * unless {@link #id()} is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMethod {
	/** View or menu item id; 0 means the id is named by the method name. */
	int id() default 0;
}
