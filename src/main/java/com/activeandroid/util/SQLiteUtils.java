package com.activeandroid.util;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.Arrays;
import java.util.List;

public final class SQLiteUtils {
	private SQLiteUtils() {
	}

	/**
	 * "c1=? AND c2=?" for the given columns, or for the table's primary key columns when none
	 * are given.
	 */
	public static String getWhereStatement(Class<? extends Model> type, TableInfo info, String... columns) {
		List<String> names = columns.length > 0 ? Arrays.asList(columns) : info.getPrimaryKeys();
		return TextUtils.join("=? AND ", names) + "=?";
	}
}
