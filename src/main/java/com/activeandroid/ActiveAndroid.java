package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens and closes the database and runs transactions on it.
 */
public final class ActiveAndroid {
	private ActiveAndroid() {
	}

	/**
	 * Does nothing while the database is open; after dispose() it opens it again.
	 */
	public static void initialize(Context context) {
		Cache.initialize(new Configuration.Builder(context).create());
	}

	public static void dispose() {
		Cache.dispose();
	}

	public static SQLiteDatabase getDatabase() {
		return Cache.openDatabase();
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}

	public static boolean inTransaction() {
		return getDatabase().inTransaction();
	}
}
