package com.lorretor.android.powerinflater.bundle;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import com.lorretor.android.powerinflater.exception.ArgumentNonNullException;
import com.lorretor.android.powerinflater.exception.ArgumentRequiredException;
import com.lorretor.android.powerinflater.utils.PowerUtils;
import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class used to augment the functionality of the {@link Bundle} class
 */
public class Bundler {

	/**
	 * Off by default: required and nonNull on PIArg are ignored until enabled. The setting is
	 * shared by every caller.
	 */
	private static boolean sUseConstraints = false;

	public static void setsUseConstraints(boolean useConstraints) {
		sUseConstraints = useConstraints;
	}

	/**
	 * Drops the values from the given {@link Bundle} into the fields marked with {@link PIArg @PIArg}.
	 * @param lObject Object object
	 * @param lBundle Bundle object with values
	 */
	public static void loadBundle(Object lObject, Bundle lBundle){
		// A null bundle leaves every field unchanged.
		if(lBundle != null) {
			List<Field> allFields = new ArrayList<Field>();
			allFields = getAllFieldsWithArgAnnotation(allFields, lObject.getClass());
			setAllFields(lObject, lBundle, allFields);
		}
	}

	/**
	 * Creates a {@link Bundle} containing the fields and values in the object marked with {@link PISave @PISave}.
	 * @param lObject Object to save {@link Field} objects from
	 * @return Bundle object with values from the fields of this class
	 */
	public static Bundle createBundle(Object lObject){
		//Create a list of all the fields from the class marked with the PISave annotation object
		List<Field> allFields = new ArrayList<Field>();
		allFields = getAllFieldsWithSaveAnnotation(allFields, lObject.getClass());

		//Create a Bundle object
		Bundle outBundle = new Bundle();
		//Access the hidden map from the bundle object to save values easily
		Map<String, Object> mMap = getMapField(outBundle);

		// Without the internal map the bundle comes back empty, after logging.
		if(mMap == null) {
			Log.e("Bundler", "Cannot find the map field from bundle. Is it a version problem?");
		}
		else {
			// Access some necessary variables
			Method unparcelMethod = null;
			try {
				unparcelMethod = Bundle.class.getDeclaredMethod("unparcel");
				unparcelMethod.setAccessible(true);
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			Field mFdsKnownField = null;
			try {
				// A failed lookup is tolerated: the flag updates below are then skipped.
				mFdsKnownField = Bundle.class.getDeclaredField("mFdsKnown");
				mFdsKnownField.setAccessible(true);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			//Iterate through the list
			for (Field f :allFields) {
				//Get the save annotation from the field
				PISave annotate = f.getAnnotation(PISave.class);

				//Get the name, might be overridden by specifying it in the annotation
				String name = "";
				// A non-empty key wins. Otherwise the raw field name is used with no m-stripping,
				// so "mColor" is saved as "mColor".
				if (!annotate.key().equals("")){
					name = annotate.key();
				}
				else{
					name = f.getName();
				}


				//Get the object from the field, then put that obejct into the map
				try {
					//Allow access to non-public fields
					f.setAccessible(true);

					//Get the object from the field
					Object obj = f.get(lObject);

					//Unparcel the bundle and update the mFdsKnown flag where needed
					try {
						// Runs before every write, once per field.
						unparcelMethod.invoke(outBundle);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
					// Parcelable values and arrays of them set mFdsKnown to false.
					if (obj instanceof Parcelable || obj instanceof Parcelable[]){
						if (mFdsKnownField != null){
							mFdsKnownField.set(outBundle, false);
						}
					}
					else if (obj instanceof ArrayList){
						ArrayList list = (ArrayList)obj;
						for (Object item : list){
							if (item instanceof Parcelable && mFdsKnownField != null){
								mFdsKnownField.set(outBundle, false);
								break;
							}
						}
					}
					else if (obj instanceof SparseArray){
						SparseArray list = (SparseArray)obj;
						for (int i = 0; i < list.size(); i++){
							if (list.valueAt(i) instanceof Parcelable && mFdsKnownField != null){
								mFdsKnownField.set(outBundle, false);
								break;
							}
						}
					}

					//put the object in the map
					mMap.put(name, obj);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		//Return the completed bundle object
		return outBundle;

	}

	/**
	 * Sets all the fields marked with the {@link PIArg @PIArg} annotation with values from a given {@link Bundle}.
	 * @param lobject Object with {@link Field} objects to set
	 * @param b Bundle object with the values to access
	 * @param allFields a List of {@link Field} objects containing the fields to set
	 */
	private static void setAllFields(Object lobject, Bundle b, List<Field> allFields){

		for(Field f : allFields) {

			//Retrieve the argument annotation for this field
			PIArg annotate = f.getAnnotation(PIArg.class);

			//Get the name, might be overridden by specifying it in the annotation
			String name = annotate.argName();
			// Example: "mColor" becomes "color", "model" becomes "odel", and "name" stays "name".
			if (name.equals("") && annotate.argName() != null){
				//set the name to the field name, and remove prepended m letter if it exists (mColor -> color)
				name = f.getName();
				boolean hasFirstM = false;
				for (int i = 0; i < name.length(); i++) {
					char c = name.charAt(i);
					if(i == 0 && c == 'm') {
						hasFirstM = true;
						break;
					}
					else if(i == 1) {
						break;
					}
				}
				if(hasFirstM) {
					name = f.getName().replaceFirst("m", "");
				}
			}

			//ready to start retrieving objects
			if(b.containsKey(name) || b.containsKey("m"+name)){
				try {
					//Retrieve the item from the bundle
					Object item = b.get(name);

					//Check for the m prepend
					if(item == null) {
						// The plain name is tried first. The "m" form is only used when it gives
						// null.
						item = b.get("m"+ name);
					}

					//Make sure the item isn't null
					if(item != null) {
						//Allow access to non-public fields
						f.setAccessible(true);

						//Set the item
						try {
							// The stored value's type must fit the field type, or the exception
							// below names the key and class.
							f.set(lobject, item);
						}
						catch (IllegalArgumentException e) {
							throw new IllegalArgumentException("Illegal Bundle item: " + item.getClass() + " with name: " + name + " for class: " + lobject.getClass());
						}
					}
					else {
						// Key present but value null: fails only with constraints on and nonNull
						// set.
						if (sUseConstraints && annotate != null && annotate.nonNull()) {
							throw new ArgumentNonNullException(
									"Argument named: " + name + " broke the non-null constraint " +
											"in the Bundle for object of class: " + lobject.getClass().getName()
							);
						}
					}
				} catch (IllegalAccessException e) {


				}
			}
			else {
				// Key absent: fails only with constraints on and required set.
				if(sUseConstraints) {
					if (annotate != null && annotate.required()) {
						throw new ArgumentRequiredException(
								"Required argument named: " + name + " was not found in the Bundle " +
										"for object of class:  " + lobject.getClass().getName()
						);
					}
				}
			}
		}

	}


	/**
	 * Scans through a class and all its super classes (non android classes) marked with @PISave for fields to add to a List<Field> object.
	 * The List is then returned.
	 * @param inputFields List<Field> object
	 * @param cls Class
	 * @return List of Field
	 */
	private static List<Field> getAllFieldsWithSaveAnnotation(List<Field> inputFields, Class<?> cls){
		for(Field f : cls.getDeclaredFields()){
			if ((PowerUtils.isData(f.getType().getName()) || ReflectionUtils.isClassChild(f.getType(), "java.lang.Object")) && f.isAnnotationPresent(PISave.class))
				inputFields.add(f);
		}
		// Stops at the root or at the first superclass whose name starts with "android", so
		// framework fields are never scanned.
		if (cls.getSuperclass() == null || cls.getSuperclass().getName().startsWith("android"))
			return inputFields;
		return getAllFieldsWithSaveAnnotation(inputFields, cls.getSuperclass());
	}

	/**
	 * Scans through a class and all its super classes (non android classes) marked with @PIArg for fields to add to a List<Field> object.
	 * The List is then returned.
	 * @param inputFields List<Field> object
	 * @param cls Class
	 * @return List of Field
	 */
	private static List<Field> getAllFieldsWithArgAnnotation(List<Field> inputFields, Class<?> cls){
		for(Field f : cls.getDeclaredFields()){
			if ((PowerUtils.isData(f.getType().getName()) || ReflectionUtils.isClassChild(f.getType(), "java.lang.Object")) && f.isAnnotationPresent(PIArg.class))
				inputFields.add(f);
		}
		if (cls.getSuperclass() == null || cls.getSuperclass().getName().startsWith("android"))
			return inputFields;
		return getAllFieldsWithArgAnnotation(inputFields, cls.getSuperclass());
	}

	/**
	 * Reflects into the {@link Bundle} class to retrieve its mMap data structure.
	 * @param b Bundle object to access
	 * @return Map object contained within Bundle
	 */
	private static Map<String, Object> getMapField(Bundle b) {
		Map<String, Object> result = null;
		try {
			Field mMap = Bundle.class.getDeclaredField("mMap");
			mMap.setAccessible(true);
			// Any reflective failure leaves null, which createBundle treats as no map.
			result = (Map<String, Object>) mMap.get(b);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassCastException c) {
			c.printStackTrace();
		}
		return result;
	}
}
