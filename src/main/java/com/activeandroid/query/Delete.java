package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * new Delete().from(Model.class).where(..).execute() deletes the matching rows.
 */
public class Delete {
	public From from(Class<? extends Model> table) {
		return new From(null, table);
	}
}
