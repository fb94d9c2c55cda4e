package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link PowerInflater} fills with the view of the inflated layout. The view is
 * found by {@link #id()}, or, when no id is given, by the id resource named like the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIView {
	/** View id; 0 means the field name is the id's name. */
	int id() default 0;
}
