/*
 * Converts objects to fastjson trees by reflecting over their fields, and converts JSON back into
 * objects through JSONParser. toJSON writes each non-static declared field, handing lists to
 * toJSONArray, which in turn calls toJSON for elements that are not scalars. Null values stay null
 * in both methods. itemize discards keys and keeps only the values, and the two reading methods
 * create a new JSONParser on each call.
 */
package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.parser.json.JSONParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class FastJSON {
    /* converts the declared fields of an object to json */
    public static JSONObject toJSON(Object object) {
        // getDeclaredFields returns only the class's own fields, so inherited fields never appear
        // in the output.
        Field[] fields= object.getClass().getDeclaredFields();	//get the fields
        JSONObject obj = new JSONObject();
        for (int i = 0; i< fields.length; i++){
            Field field = fields[i];
            // Skipping this$0 keeps an inner class's hidden reference to its enclosing instance
            // out of the JSON.
            if (!field.getName().equals("this$0") && !Modifier.isStatic(field.getModifiers())){
                field.setAccessible(true);
                try {
                    Object attribute = field.get(object);
                    // Scalars are stored as text, so an int field holding 5 becomes "5".
                    if (attribute instanceof String || attribute instanceof Number || attribute instanceof Boolean)
                        obj.put(field.getName(), attribute.toString());
                    else if (attribute instanceof List)
                        obj.put(field.getName(), toJSONArray((List)attribute));
                    else
                        obj.put(field.getName(), attribute != null ? toJSON(attribute) : null);
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is printed and left out of the result.
                    e.printStackTrace();
                }
            }

        }
        return obj;
    }
    public static JSONArray toJSONArray(List list)
    {
        JSONArray ar = new JSONArray();
        for (Object obj : list)
        {
            // List elements keep their own type, so 5 stays a number here, unlike in toJSON.
            if (obj instanceof String || obj instanceof Number || obj instanceof Boolean)
                ar.add(obj);
            else
                ar.add(obj != null ? toJSON(obj) : null);
        }

        return ar;
    }

    public static JSONArray itemize(JSONObject inData)
    {
        // Collect the values of the object into an array
        Set<String> keys = inData.keySet();
        JSONArray cleansedObject = new JSONArray();

        // The values come out in the key set's iteration order.
        for (String key : keys)
        {
            Object temp = inData.get(key);

            cleansedObject.add(temp);
        }

        return cleansedObject;
    }

    //convert JSONArray to a generic ArrayList of any parsable type
    public static <T> ArrayList<T> toArrayList(JSONArray array, java.lang.Class<T> dataClass)
    {
        JSONParser<T,JSONObject,JSONArray> parser = new JSONParser<T,JSONObject,JSONArray>();
        return (ArrayList<T>)parser.parseList(ArrayList.class, dataClass,array);

    }

    public static <T> T toObject(JSONObject json, Class<T> dataClass)
    {
        JSONParser<T,JSONObject,JSONArray> parser = new JSONParser<T,JSONObject,JSONArray>();
        return parser.parse(dataClass,json);
    }
}
