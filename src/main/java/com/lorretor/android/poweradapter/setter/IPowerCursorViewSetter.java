package com.lorretor.android.poweradapter.setter;

import android.database.Cursor;

/**
 * A view that reads its data from the current row of a cursor.
 */
public interface IPowerCursorViewSetter {
	void setCursor(Cursor cursor);
}
