/*
 * Derives a model class's table schema by reflection and issues the DDL for it. The constructor
 * walks from the class up to Model, reversing the chain so superclass fields come first. It
 * records each persisted field with its column name, key membership and index flag. Cache keeps
 * these objects per class and calls createTable on first use and on each reopen. Model reads the
 * field list, column names and key fields to save, load and match rows.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.IndexedKey;
import com.activeandroid.annotation.PrimaryKey;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of a model class: named after the class, with a column for each @Column field up the
 * class chain (superclass fields first, then declaration order) and the @PrimaryKey columns as its
 * key.
 */
public final class TableInfo {
	private static final List<Class<?>> INTEGER_TYPES = Arrays.<Class<?>>asList(int.class, Integer.class,
			long.class, Long.class, short.class, Short.class, byte.class, Byte.class, boolean.class, Boolean.class);
	private static final List<Class<?>> REAL_TYPES = Arrays.<Class<?>>asList(double.class, Double.class,
			float.class, Float.class);

	private final String mTableName;
	private final List<Field> mFields = new ArrayList<>();
	private final Map<Field, String> mColumnNames = new HashMap<>();
	private final List<Field> mPrimaryKeyFields = new ArrayList<>();
	private final List<String> mPrimaryKeys = new ArrayList<>();
	private final List<String> mIndexedColumns = new ArrayList<>();

	TableInfo(Class<? extends Model> type) {
		mTableName = type.getSimpleName();
		List<Class<?>> chain = new ArrayList<>();
		// Inserting at index 0 puts the class nearest Model first: for C extends B extends Model
		// the chain is [B, C]. Model itself contributes no columns.
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		for (Class<?> c : chain) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				// Static and transient fields are skipped even when annotated.
				if (column == null || (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
					continue;
				}
				// Needed because Model reads and writes possibly private fields through these
				// Field objects.
				field.setAccessible(true);
				String name = column.name().isEmpty() ? field.getName() : column.name();
				mFields.add(field);
				mColumnNames.put(field, name);
				if (field.isAnnotationPresent(PrimaryKey.class)) {
					mPrimaryKeyFields.add(field);
					mPrimaryKeys.add(name);
				}
				if (field.isAnnotationPresent(IndexedKey.class)) {
					mIndexedColumns.add(name);
				}
			}
		}
	}

	public String getTableName() {
		return mTableName;
	}

	public List<Field> getFields() {
		return mFields;
	}

	public String getColumnName(Field field) {
		return mColumnNames.get(field);
	}

	/**
	 * Column names of the key, in key order.
	 */
	public List<String> getPrimaryKeys() {
		return mPrimaryKeys;
	}

	List<Field> getPrimaryKeyFields() {
		return mPrimaryKeyFields;
	}

	void createTable(SQLiteDatabase db) {
		List<String> definitions = new ArrayList<>();
		for (Field field : mFields) {
			definitions.add(mColumnNames.get(field) + " " + sqlType(field.getType()));
		}
		if (!mPrimaryKeys.isEmpty()) {
			definitions.add("PRIMARY KEY(" + TextUtils.join(", ", mPrimaryKeys) + ")");
		}
		// IF NOT EXISTS leaves an existing table untouched, so a column added to the class later
		// is not added to that table.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName + " (" + TextUtils.join(", ", definitions) + ")");
		for (String column : mIndexedColumns) {
			db.execSQL("CREATE INDEX IF NOT EXISTS " + mTableName + "_" + column + "_index ON " + mTableName + "(" + column + ")");
		}
	}

	private static String sqlType(Class<?> type) {
		TypeSerializer serializer = Cache.getParserForType(type);
		if (serializer != null) {
			type = serializer.getSerializedType();
		}
		// A field whose serializer stores a Long gets INTEGER; a String, or any type with no
		// serializer, gets TEXT.
		return INTEGER_TYPES.contains(type) ? "INTEGER" : REAL_TYPES.contains(type) ? "REAL" : "TEXT";
	}
}
