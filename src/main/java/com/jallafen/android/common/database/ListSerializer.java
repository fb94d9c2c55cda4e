/*
 * Lets the database layer store an ArrayList field in a String column by Java-serializing the list
 * and Base64-encoding the bytes; deserialize reverses both steps. Failures are logged and never
 * thrown: serialize then returns an empty string and deserialize returns an empty list.
 */
package com.jallafen.android.common.database;

import android.util.Base64;
import android.util.Log;

import com.activeandroid.serializer.TypeSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public final class ListSerializer extends TypeSerializer {

    private static String TAG = ListSerializer.class.getSimpleName();

    enum ParseStates {
        PARSING,
        ESCAPED
    };

    @Override
    public Class<?> getDeserializedType() {
        return ArrayList.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {

        String string = "";
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(data);
            so.close();
            // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks; the decode below
            // accepts that form.
            string = Base64.encodeToString(bo.toByteArray(), 0);
        }
        catch (Exception e)
        {
            Log.e(TAG, ""+e.getMessage());
            Log.e(TAG, ""+ Log.getStackTraceString(e));
        }
        return string;
    }

    @Override
    public ArrayList<String> deserialize(Object data) {
        ArrayList<String> object = new ArrayList<>();
        try
        {
            // data must be a String; any other type throws ClassCastException, which the catch
            // turns into an empty list.
            byte[] bytes = Base64.decode(((String) data).getBytes(), 0);
            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream si = new ObjectInputStream(bi);
            object = (ArrayList) si.readObject();
        }
        catch (Exception e)
        {
            Log.e(TAG, ""+e.getMessage());
            Log.e(TAG, ""+ Log.getStackTraceString(e));
        }
        return object;
    }
}
