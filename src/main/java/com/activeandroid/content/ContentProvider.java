/*
 * Exposes the model tables to other apps through Android's content provider interface. The URI's
 * last path segment is used directly as the table name, and the selection, arguments and sort
 * order are passed straight to the database Cache holds.
 */
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

/**
 * Serves the model tables: content://authority/TableName. Subclasses may serve files as well.
 */
public class ContentProvider extends android.content.ContentProvider {
	@Override
	public boolean onCreate() {
		// On Android this runs before Application.onCreate, so the database may be opened here
		// first.
		ActiveAndroid.initialize(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return Cache.openDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Replaces any row with the same primary key, as Model.save does. The appended id is
		// SQLite's rowid, or -1 when the insert fails.
		long id = Cache.openDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return Cache.openDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return Cache.openDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + uri.getLastPathSegment();
	}
}
