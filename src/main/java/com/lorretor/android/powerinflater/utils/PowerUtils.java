package com.lorretor.android.powerinflater.utils;

import android.content.Context;

import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers shared by the Bundler, Parceler, PowerInflater and PowerMenu.
 */
public class PowerUtils {

	private static final Set<String> DATA_TYPES = new HashSet<String>(Arrays.asList(
			"boolean", "byte", "char", "short", "int", "long", "float", "double",
			"java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
			"java.lang.String"));

	/**
	 * True for the primitive type names, their boxed classes and String, e.g. "int" or
	 * "java.lang.Integer".
	 */
	public static boolean isData(String typeName) {
		return DATA_TYPES.contains(typeName);
	}

	/**
	 * Classes scanned for annotations: the class and its superclasses up to the first android.*
	 * class or Object, as in the Bundler.
	 */
	private static boolean isScanned(Class<?> cls) {
		return cls != null && cls != Object.class && !cls.getName().startsWith("android");
	}

	/**
	 * Fields carrying the annotation, from the class and its scanned superclasses.
	 */
	public static List<Field> getFields(Class<?> cls, Class<? extends Annotation> annotation) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = cls; isScanned(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(annotation)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	/**
	 * Methods carrying @PIMethod or @PIMenuMethod, subclass first. An overridden method is listed
	 * once, since invoking it runs the override anyway.
	 */
	public static List<Method> getMethods(Class<?> cls) {
		List<Method> methods = new ArrayList<Method>();
		Set<String> seen = new HashSet<String>();
		for (Class<?> c = cls; isScanned(c); c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if ((m.isAnnotationPresent(PIMethod.class) || m.isAnnotationPresent(PIMenuMethod.class))
						&& (Modifier.isPrivate(m.getModifiers()) || seen.add(m.getName() + Arrays.toString(m.getParameterTypes())))) {
					m.setAccessible(true);
					methods.add(m);
				}
			}
		}
		return methods;
	}

	/**
	 * The id's name for a method: the part after the prefix with its first letter lower-cased,
	 * so "setupCellPlusImage" with prefix "setup" gives "cellPlusImage".
	 */
	public static String idName(String methodName, String prefix) {
		String rest = methodName.substring(prefix.length());
		return rest.isEmpty() ? rest : Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
	}

	/**
	 * The given id, or when it is 0 the app's id resource of that name (0 if there is none).
	 */
	public static int resolveId(Context context, int id, String name) {
		if (id != 0 || name.isEmpty()) {
			return id;
		}
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static void setField(Field field, Object target, Object value) {
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot set " + field + " to " + value.getClass().getName(), e);
		}
	}

	/**
	 * Invokes the method with as many of the arguments as it declares parameters, in order, so a
	 * handler may take (), (view) or (view, value). An exception thrown by the method is rethrown
	 * as it is.
	 */
	public static void invoke(Method method, Object target, Object... args) {
		try {
			method.invoke(target, Arrays.copyOf(args, method.getParameterTypes().length));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot call " + method + " with " + Arrays.toString(args), e);
		}
	}
}
