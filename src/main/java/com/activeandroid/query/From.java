package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The FROM part and everything after it. Parts may be given in any order; toSql() puts them in
 * SQL order. Arguments of where() are bound as text in place of the '?'s. Runs on the calling
 * thread.
 */
public class From extends Select {
	private final boolean mDelete;
	private final Class<? extends Model> mType;
	private final String mTable;
	private final StringBuilder mJoins = new StringBuilder();
	private final List<Object> mArguments = new ArrayList<>();
	private String mWhere;
	private String mGroupBy;
	private String mOrderBy;
	private Integer mLimit;

	/**
	 * A null select makes a DELETE.
	 */
	From(Select select, Class<? extends Model> type) {
		mDelete = select == null;
		if (select != null) {
			mColumns = select.mColumns;
			mDistinct = select.mDistinct;
			mCount = select.mCount;
		}
		mType = type;
		mTable = Cache.getTableName(type);
	}

	public Join leftJoin(Class<? extends Model> table) {
		return new Join(this, "LEFT JOIN " + Cache.getTableName(table));
	}

	From addJoin(String join) {
		mJoins.append(' ').append(join);
		mAllColumns = mTable + ".*";
		return this;
	}

	/**
	 * A second where() is joined to the first with AND.
	 */
	public From where(String clause, Object... args) {
		mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
		if (args != null) {
			for (Object arg : args) {
				mArguments.add(arg);
			}
		}
		return this;
	}

	public From groupBy(String groupBy) {
		mGroupBy = groupBy;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		mLimit = limit;
		return this;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder(mDelete ? "DELETE" : super.toSql());
		sql.append(" FROM ").append(mTable).append(mJoins);
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mGroupBy != null) {
			sql.append(" GROUP BY ").append(mGroupBy);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (mLimit != null) {
			sql.append(" LIMIT ").append(mLimit);
		}
		return sql.toString();
	}

	/**
	 * Rows as new objects of the from-class (an empty list when none match). A delete runs and
	 * returns an empty list.
	 */
	@SuppressWarnings("unchecked")
	public <M extends Model> List<M> execute() {
		List<M> result = new ArrayList<>();
		if (mDelete) {
			Cache.openDatabase().execSQL(toSql(), getArguments());
			return result;
		}
		try (Cursor cursor = getCursor()) {
			Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				M model = (M) constructor.newInstance();
				model.loadFromCursor(cursor);
				result.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(mType + " needs a no-argument constructor", e);
		}
		return result;
	}

	/**
	 * The first row, or null.
	 */
	public <M extends Model> M executeSingle() {
		List<M> result = limit(1).execute();
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The number in the first column of the first row, as of new Select().count().
	 */
	public long executeCount() {
		return DatabaseUtils.longForQuery(Cache.openDatabase(), toSql(), getArguments());
	}

	/**
	 * The open result; the caller closes it.
	 */
	public Cursor getCursor() {
		return Cache.openDatabase().rawQuery(toSql(), getArguments());
	}

	private String[] getArguments() {
		String[] args = new String[mArguments.size()];
		for (int i = 0; i < args.length; i++) {
			Object arg = mArguments.get(i);
			args[i] = arg == null ? null : arg.toString();
		}
		return args;
	}
}
