package com.lorretor.android.parser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * The parsed fields of each class by name, built once per class: its own non-static fields and
 * those of its superclasses (a field hides a superclass field of the same name).
 */
public class ClassFieldMap {

	private static final HashMap<Class<?>, HashMap<String, FieldWrapper>> sFieldMaps = new HashMap<>();

	public static synchronized HashMap<String, FieldWrapper> getFieldMap(Class<?> cls) {
		HashMap<String, FieldWrapper> fieldMap = sFieldMaps.get(cls);
		if (fieldMap == null) {
			fieldMap = new HashMap<>();
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !fieldMap.containsKey(field.getName()))
						fieldMap.put(field.getName(), new FieldWrapper(field));
				}
			}
			sFieldMaps.put(cls, fieldMap);
		}
		return fieldMap;
	}

	/**
	 * Registers the handler for the named field when instances of exactly this class are parsed,
	 * replacing an earlier one.
	 */
	public static void putHandler(Class<?> cls, String fieldName, FieldHandler<?, ?> handler) {
		FieldWrapper fieldWrapper = getFieldMap(cls).get(fieldName);
		if (fieldWrapper != null)
			fieldWrapper.setHandler(handler);
	}
}
