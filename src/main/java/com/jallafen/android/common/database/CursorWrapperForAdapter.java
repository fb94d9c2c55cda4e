/*
 * Adds a virtual _id column to any cursor whose rows carry a uid column, as list adapters expect.
 * The virtual column sits at index columnCount, just past the real ones, and each accessor
 * redirects that index to uid. Example: a five-column cursor reports six columns and maps _id to
 * index 5.
 */
package com.jallafen.android.common.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CursorWrapperForAdapter extends CursorWrapper {

    private final int columnCount;

    public CursorWrapperForAdapter(Cursor cursor)
    {
        super(cursor);
        columnCount = cursor.getColumnCount();
    }

    @Override
    public int getColumnCount()
    {
        // one extra virtual "_id" column mapped onto "uid"
        return columnCount + 1;
    }

    @Override
    public int getColumnIndex(String columnName)
    {
        return columnName.equals("_id") ? columnCount : super.getColumnIndex(columnName);
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return (columnIndex == columnCount) ? "_id" : super.getColumnName(columnIndex);
    }

    @Override
    public String getString(int columnIndex)
    {
        // getString re-enters this class with uid's real index, which differs from columnCount, so
        // it falls through to the wrapped cursor.
        return (columnIndex == columnCount) ? getString(getColumnIndex("uid")) : super.getString(columnIndex);
    }

    @Override
    public long getLong(int columnIndex)
    {
        return (columnIndex == columnCount) ? super.getLong(getColumnIndex("uid")) : super.getLong(columnIndex);
    }

    @Override
    public int getType(int columnIndex)
    {
        // Reported as a string whatever type uid holds.
        return (columnIndex == columnCount) ? Cursor.FIELD_TYPE_STRING : super.getType(columnIndex);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
    {
        return columnName.equals("_id") ? columnCount : super.getColumnIndexOrThrow(columnName);
    }
}
