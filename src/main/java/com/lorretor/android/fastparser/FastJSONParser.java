package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.FieldWrapper;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.parser.ParserLog;
import com.lorretor.android.parser.ParserUtils;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FastJSONParser<Result> implements Parser<Result,JSONObject,JSONArray> {

	/**
	 * Given the source data type that is supported by the main 
	 * parser, parse out the field and translate to object graph.
	 * 
	 * @param inDataObject
	 * @param inData
	 */
	@Override
	public Result parse(Class inDataObject, JSONObject inData) {
		Result instance = null;
		try {
			// If the class cannot be instantiated, instance stays null. The call below then
			// returns without work, so null is returned.
			instance = (Result) inDataObject.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
		}

		parse(instance, inData);

		return instance;
	}


	/**
	 * Given the source data type that is supported by the main 
	 * parser, parse out the field and translate to object graph.
	 * 
	 * @param inDataObject
	 * @param inData
	 */
	@Override
	public void parse(Result inDataObject, JSONObject inData) {

		JSONObject dataObject = null;
		// Input that is neither a String nor a JSONObject leaves dataObject null, and no fields
		// are set.
		if((Object) inData instanceof String)
		{
			dataObject = JSON.parseObject((String)(Object) inData);
		}
		else
		{
			if(inData instanceof JSONObject)
				dataObject = inData;
		}

		if(dataObject == null || inDataObject == null)
			return;

		HashMap<String,FieldWrapper> inFieldsMap = ClassFieldMap.getFieldMap(inDataObject.getClass());
		processJson(inDataObject, dataObject, inFieldsMap);
	}

	/**
	 * This method takes an inputtype usually in the form of a souce
	 * data type that is supported by the main parser, and a serialized
	 * object to parse data into.
	 * 
	 * @param listClass
	 * @param inDataClass
	 * @param inData
	 * @return
	 */
	@Override
	public <P extends List<Result>> P parseList(Class listClass,Class inDataClass, JSONArray inData) {

		JSONArray inJSONArray = null;
		if((Object) inData instanceof String)
		{
			inJSONArray = JSON.parseArray((String)(Object)inData);
		}
		else
		{
			if(inData instanceof JSONArray)
				inJSONArray = inData;
		}

		P itemList = null;

		try {
			// A list interface is given an ArrayList; other list classes need a public
			// no-argument constructor, and if creation fails, null is returned.
			itemList = (P)(listClass.isInterface() ? new ArrayList() : listClass.newInstance());
			if(inJSONArray != null)
			{
				for (int i = 0; i < inJSONArray.size(); i++) {
					try {
						// Element classes under java.lang, such as String or Integer, are added as
						// the raw JSON value without conversion. A failing element is logged and
						// skipped, so the list can be shorter than the array.
						if(inDataClass.getName().startsWith("java.lang")){
							itemList.add((Result)inJSONArray.get(i));
						}else{
							itemList.add(parse(inDataClass, (JSONObject)inJSONArray.get(i)));
						}
					} catch (Throwable e) {
						ParserLog.printStackTrace(e);
					}
				}
			}
		} catch (InstantiationException | IllegalAccessException e) {
		}

		return itemList;
	}

	/**
	 * An implementation of this function should be able
	 * to parse out a serialized map from a source format
	 * like the JSON Parser.
	 * 
	 * @param field
	 * @param inData
	 * @return
	 */
	@Override
	public <Q extends Map> Q parseMap(FieldWrapper field,JSONObject inData) {

		//for generics, account for both JSONArray or JSONObject
		//but for now only handle JSONObject
		Q hashMap = null;
		if(inData instanceof JSONObject)
		{
			try {
				hashMap = (Q)parseHashMap(field, inData);
			} catch (IllegalAccessException e) {
				ParserLog.printStackTrace(e);
			} catch (InstantiationException e) {
				ParserLog.printStackTrace(e);
			}
		}


		return hashMap;
	}

	public static Map parseHashMap(FieldWrapper fld, JSONObject inData) throws IllegalAccessException, InstantiationException{

		ParameterizedType type = (ParameterizedType)fld.toField().getGenericType();
		final Class<?> c = (Class<?>)type.getActualTypeArguments()[1];

		// The field's declared type must be a concrete map class with a no-argument constructor,
		// because newInstance is called on it.
		Map<String, Object> map = (Map<String, Object>)fld.getType().newInstance();

        Set<String> keys = inData.keySet();

        for (String key : keys) {
            // Entries whose value cannot be converted are skipped
            try {
                map.put(key,ParserUtils.getValue(null,c, inData.get(key)));
            } catch (Throwable e) {

            }

        }

		return map;
	}

	/**
	 * Unlike parseList, this propagates the first conversion failure instead of skipping that
	 * element.
	 */
	public static List<?> parse(Parser dataParser, JSONArray in, Class listClazz, Class clazz) throws Throwable {
		List<Object> list = (List<Object>) listClazz.newInstance();

		for (int i = 0; i < in.size(); i++) {
			Object object = ParserUtils.getValue(null,clazz, in.get(i));
			list.add(object);
		}

		return list;
	}

	/**
	 * Fast JSON parse uses java.lang.reflect.Array to generate the 
	 * array elements.  Array elements are set using the Array.set 
	 * function.
	 * 
	 * Parse array was designed to work with basic arrays and not 
	 * multidimensional arrays.
	 */
	@Override
	public <P> P[] parseArray(Class<P> arrayClass, JSONArray inputType)
	{
		JSONArray jsonArray = inputType;
		// The array is sized to the JSON array. Elements that fail to parse keep the array's
		// default value.
		P[] array = (P[]) Array.newInstance( arrayClass, jsonArray.size());

		for(int i = 0; i < jsonArray.size(); i++)
		{
			try {
				if(arrayClass.getName().startsWith("java.lang")){
					Array.set( array, i, (Result)jsonArray.get(i));
				}else{
					Array.set( array, i, parse(arrayClass, (JSONObject)jsonArray.get(i)));
				}
			} catch (Throwable e) {
				ParserLog.printStackTrace(e);
			}
		}

		return array;
	}

	private static Object parsePrimitiveArray(Class<?> componentClass, JSONArray jsonArray)
	{
		Object array = Array.newInstance(componentClass, jsonArray.size());
		for(int i = 0; i < jsonArray.size(); i++)
		{
			try {
				Array.set(array, i, jsonArray.getObject(i, componentClass));
			} catch (Throwable e) {
				ParserLog.printStackTrace(e);
			}
		}
		return array;
	}

	/**
	 * Walks up to the nearest superclass declared with type arguments and returns its first
	 * argument, or null if none is found. For class A extends B<C>, this returns C. It throws when
	 * the direct superclass is Object.
	 */
	public Object getClass(Class clazz)
	{
		Class cl = clazz;

		// Prevent object from catching this, data should be annotated not generic
		if(Object.class.getSimpleName().equals(cl.getSuperclass().getSimpleName()))
		{
			throw new IllegalArgumentException("Default constructor does not support direct instantiation");
		}

		while(!Object.class.getSimpleName().equals(cl.getSuperclass().getSimpleName()) && !(cl.getGenericSuperclass() instanceof ParameterizedType))
			cl = cl.getSuperclass();

		Type type = null;
		if(cl.getGenericSuperclass() instanceof ParameterizedType){
			ParameterizedType parameterizedSuperclass = (ParameterizedType) cl.getGenericSuperclass();

			type = parameterizedSuperclass.getActualTypeArguments()[0];
		}
		return type;
	}


	public Result processJson(Result inDataObject,JSONObject inJSONObject,HashMap<String,FieldWrapper> inFieldsMap )
	{
		Set<String> keys = inJSONObject.keySet();

		for (String key : keys)
		{
			try {
				Object valueFromJSON = inJSONObject.get(key);
				// JSON keys that have no field with the same name are ignored.
				FieldWrapper fieldWrapper = inFieldsMap.get(key); // Get field by name.

				if(fieldWrapper != null)	// Check that the field exists in class
				{

					fieldWrapper.setAccessible(true); //Just for good measure
					// Precedence: an annotation handler is used unless the object is
					// FieldParsible. A FieldParsible object gets first say through parseField, and
					// returning true skips the default handling.
					if(fieldWrapper.hasHandler() && !(inDataObject instanceof FieldParsible))
					{
						// Use annotation parser
						fieldWrapper.set(inDataObject, valueFromJSON);

						continue;
					}

					if(inDataObject instanceof FieldParsible){
						if(((FieldParsible)inDataObject).parseField(key,new Setter(fieldWrapper.toField(),inDataObject), valueFromJSON)){
							continue;
						}
					}

					if(valueFromJSON instanceof JSONObject)
					{
						try {
							if(ReflectionUtils.implementsInterface(fieldWrapper.toField(), "java.util.Map"))
							{
								fieldWrapper.set(inDataObject, parseMap(fieldWrapper,(JSONObject) valueFromJSON));
							}
							else
							{ // An object
								// A field declared as a type variable such as T takes its concrete
								// class from the subclass's generic superclass.
								if(!(fieldWrapper.toField().getGenericType() instanceof TypeVariable))
								{
									fieldWrapper.set(inDataObject, parse(fieldWrapper.getType(), (JSONObject)valueFromJSON));
								}
								else
								{
									//unknown field type
									Class clazz = (Class) getClass(inDataObject.getClass());
									fieldWrapper.set(inDataObject, (parse(clazz, (JSONObject)valueFromJSON)));

								}
							}
						} catch (IllegalAccessException e) {
							ParserLog.printStackTrace(e);
						}

					}
					else if(valueFromJSON instanceof JSONArray)
					{
						try {

								// Arrays use their component type. Lists must be declared with a
								// type argument, such as List<Item>, from which Item is taken.
								if(fieldWrapper.toField().getType().isArray()){
									Class clazz = null;
									clazz = fieldWrapper.toField().getType().getComponentType();
									if(clazz.isPrimitive()){
										fieldWrapper.set(inDataObject, parsePrimitiveArray(clazz,(JSONArray)valueFromJSON));
									}else{
										fieldWrapper.set(inDataObject, parseArray(clazz,(JSONArray)valueFromJSON));
									}
								}else{
									if(fieldWrapper.toField().getGenericType() instanceof TypeVariable){
										ParameterizedType type = (ParameterizedType) getClass(inDataObject.getClass());
										final Class<?> c = (Class<?>)type.getActualTypeArguments()[0];
										Class listClazz = (Class)ParameterizedType.class.cast(type).getRawType();
										fieldWrapper.set(inDataObject, parseList(listClazz,c,(JSONArray)valueFromJSON));

									}else{
										ParameterizedType type = (ParameterizedType) fieldWrapper.toField().getGenericType();
										final Class<?> c = (Class<?>)type.getActualTypeArguments()[0];
										fieldWrapper.set(inDataObject, parseList(fieldWrapper.getType(),c,(JSONArray)valueFromJSON));
									}
								}

						} catch (ClassCastException c) {
							ParserLog.printStackTrace(c);
						}
					}
					else
					{
						//Handle simple types
						try {
							Constructor c = null;

							// Primitives are boxed by capitalizing the type name, so double
							// becomes Double. int and char are special-cased because their
							// wrappers are Integer and Character. An int field with value 42 ends
							// up as new Integer("42").
							if(fieldWrapper.getType().isPrimitive()){
								String className =fieldWrapper.getType().getName();
								className = className.replaceFirst(""+className.charAt(0),new String(""+className.charAt(0)).toUpperCase());

								if (className.equals("Int")) {
									className = "Integer";
								}
								else if (className.equals("Char")) {
									className = "Character";
								}

								if (className.equals("Character")) {
									fieldWrapper.set(inDataObject, valueFromJSON.toString().charAt(0));
									continue;
								}

				                c = Class.forName("java.lang."+className).getConstructor(String.class);

							}else if (fieldWrapper.getType().equals("java.util.Date")){
								fieldWrapper.set(inDataObject, DateFormat.getInstance().parse(valueFromJSON.toString()));
								continue;
							}else{
		                        // Other simple types need a public constructor taking a String.
		                        // Without one, NoSuchMethodException is logged and the field keeps
		                        // its value.
		                        c = fieldWrapper.getType().getConstructor(String.class);
							}

							fieldWrapper.set(inDataObject, c.newInstance(valueFromJSON.toString()));
						} catch (InstantiationException e) {
							ParserLog.printStackTrace(e);

						} catch (InvocationTargetException e) {
							ParserLog.printStackTrace(e);

						} catch (NoSuchMethodException e) {
							ParserLog.printStackTrace(e);

						} catch (ClassNotFoundException e) {
							ParserLog.printStackTrace(e);
						} catch (ParseException e) {
							ParserLog.printStackTrace(e);
						}
					}
				}

			} catch (Throwable e1) {
				// A failure on one key is logged and parsing continues with the next key.
				ParserLog.printStackTrace(e1);
			}
		}//for

		return inDataObject;
	}
}
