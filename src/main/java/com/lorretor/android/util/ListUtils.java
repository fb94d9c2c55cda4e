package com.lorretor.android.util;

import java.util.Collections;
import java.util.List;

public class ListUtils {

	/** A new list of the given class (it needs a public no-argument constructor) holding the items. */
	public static <L extends List> L getList(Class<L> listClass, Object... items) {
		try {
			L list = listClass.newInstance();
			Collections.addAll(list, items);
			return list;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(listClass.getName(), e);
		}
	}
}
