package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A stored object: one row of the table named after its class, identified by its primary key
 * columns. Model keeps no state of its own.
 */
public abstract class Model {

	/**
	 * The object's id as text.
	 */
	public abstract String getId();

	/**
	 * Writes the row on the calling thread, replacing the row with the same primary key.
	 */
	public void save() {
		TableInfo info = Cache.getTableInfo(getClass());
		ContentValues values = new ContentValues();
		for (Field field : info.getFields()) {
			String column = info.getColumnName(field);
			Object value = toDatabase(field);
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Double || value instanceof Float) {
				values.put(column, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(column, ((Number) value).longValue());
			} else {
				values.put(column, value.toString());
			}
		}
		Cache.openDatabase().insertWithOnConflict(info.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Deletes the row with this object's primary key.
	 */
	public void delete() {
		TableInfo info = Cache.getTableInfo(getClass());
		Cache.openDatabase().delete(info.getTableName(), SQLiteUtils.getWhereStatement(getClass(), info), keyArgs(info));
	}

	/**
	 * Whether a row with this object's primary key is stored. A null key value throws.
	 */
	public boolean exists() {
		TableInfo info = Cache.getTableInfo(getClass());
		return DatabaseUtils.queryNumEntries(Cache.openDatabase(), info.getTableName(),
				SQLiteUtils.getWhereStatement(getClass(), info), keyArgs(info)) > 0;
	}

	/**
	 * Fills the fields whose columns the cursor holds; other fields are left as they are. A NULL
	 * leaves a primitive field unchanged and sets any other field to null.
	 */
	public void loadFromCursor(Cursor cursor) {
		TableInfo info = Cache.getTableInfo(getClass());
		for (Field field : info.getFields()) {
			int index = cursor.getColumnIndex(info.getColumnName(field));
			if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
				continue;
			}
			Object value = null;
			if (!cursor.isNull(index)) {
				TypeSerializer serializer = Cache.getParserForType(field.getType());
				value = read(cursor, index, serializer != null ? serializer.getSerializedType() : field.getType());
				if (serializer != null) {
					value = serializer.deserialize(value);
				}
			}
			try {
				field.set(this, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Rows of type whose column equals value, sorted by orderBy.
	 */
	protected <T extends Model> List<T> getManyFromFieldWithSort(Class<T> type, Object value, String column, String orderBy) {
		return new Select().from(type).where(column + "=?", value).orderBy(orderBy).execute();
	}

	private Object toDatabase(Field field) {
		Object value;
		try {
			value = field.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		TypeSerializer serializer = Cache.getParserForType(field.getType());
		if (value != null && serializer != null) {
			value = serializer.serialize(value);
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof Model) {
			return ((Model) value).getId();
		}
		return value;
	}

	private String[] keyArgs(TableInfo info) {
		List<Field> fields = info.getPrimaryKeyFields();
		String[] args = new String[fields.size()];
		for (int i = 0; i < args.length; i++) {
			Object value = toDatabase(fields.get(i));
			args[i] = value == null ? null : value.toString();
		}
		return args;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == short.class || type == Short.class) {
			return cursor.getShort(index);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) cursor.getInt(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, cursor.getString(index));
		} else if (Model.class.isAssignableFrom(type)) {
			Class<? extends Model> modelType = (Class<? extends Model>) type;
			String key = Cache.getTableInfo(modelType).getPrimaryKeys().get(0);
			return new Select().from(modelType).where(key + "=?", cursor.getString(index)).executeSingle();
		}
		return cursor.getString(index);
	}
}
