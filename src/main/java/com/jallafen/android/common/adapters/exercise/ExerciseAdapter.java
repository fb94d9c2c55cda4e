/*
 * Thin subclass that passes the context and cursor straight to ExerciseCursorAdapter.
 */
package com.jallafen.android.common.adapters.exercise;

import android.content.Context;
import android.database.Cursor;

public class ExerciseAdapter extends ExerciseCursorAdapter {
    public ExerciseAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }
}
