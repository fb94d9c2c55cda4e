package com.lorretor.android.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

	/**
	 * True if the class or one of its superclasses has the given name. An interface counts as a
	 * child of java.lang.Object; a primitive type of nothing.
	 */
	public static boolean isClassChild(Class<?> cls, String className) {
		for (Class<?> c = cls; c != null; c = c.isInterface() ? Object.class : c.getSuperclass()) {
			if (c.getName().equals(className))
				return true;
		}
		return false;
	}

	/** True if the field's declared type is, or implements, the named interface. */
	public static boolean implementsInterface(Field field, String interfaceName) {
		return implementsInterface(field.getType(), interfaceName);
	}

	private static boolean implementsInterface(Class<?> cls, String interfaceName) {
		if (cls == null)
			return false;
		if (cls.isInterface() && cls.getName().equals(interfaceName))
			return true;
		for (Class<?> i : cls.getInterfaces()) {
			if (implementsInterface(i, interfaceName))
				return true;
		}
		return implementsInterface(cls.getSuperclass(), interfaceName);
	}

	/** Copies every non-static field of source's class and its superclasses onto target. */
	public static void copyObjects(Object target, Object source) {
		for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				try {
					field.setAccessible(true);
					field.set(target, field.get(source));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
