package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

/**
 * Start of a query: new Select(columns).from(Model.class)... With no columns all of them are
 * selected.
 */
public class Select {
	protected String[] mColumns;
	protected boolean mDistinct;
	protected boolean mCount;
	protected String mAllColumns = "*";

	public Select(String... columns) {
		mColumns = columns;
	}

	public Select distinct() {
		mDistinct = true;
		return this;
	}

	/**
	 * Selects COUNT(*) instead of the columns.
	 */
	public Select count() {
		mCount = true;
		return this;
	}

	public From from(Class<? extends Model> table) {
		return new From(this, table);
	}

	public String toSql() {
		String columns = mCount ? "COUNT(*)" : mColumns.length > 0 ? TextUtils.join(", ", mColumns) : mAllColumns;
		return "SELECT " + (mDistinct ? "DISTINCT " : "") + columns;
	}
}
