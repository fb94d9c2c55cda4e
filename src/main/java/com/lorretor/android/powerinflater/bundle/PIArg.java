package com.lorretor.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link Bundler#loadBundle} fills from the arguments bundle.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIArg {
	/** Bundle key; empty means the field name without its leading "m". */
	String argName() default "";
	/** With constraints on, a missing key throws ArgumentRequiredException. */
	boolean required() default false;
	/** With constraints on, a key holding null throws ArgumentNonNullException. */
	boolean nonNull() default false;
}
