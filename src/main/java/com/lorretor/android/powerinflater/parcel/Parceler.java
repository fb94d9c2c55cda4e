package com.lorretor.android.powerinflater.parcel;

import android.os.Parcel;

import com.lorretor.android.powerinflater.utils.PowerUtils;
import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class used to write annotated fields to and read them from a {@link Parcel}
 */
public class Parceler {

	/**
	 * A null parcel leaves the object unchanged. Only fields declared on the object's own class
	 * are read, not superclass fields.
	 */
	public static void loadParcel(Object lObject, Parcel lParcel) {
		if (lParcel != null) {
			List<Field> allFields = new ArrayList<Field>();
			allFields = getAllFieldsWithUnParcelAnnotation(allFields, lObject.getClass());
			setAllFields(lObject, lParcel, allFields);
		}
	}

	private static void setAllFields(Object lobject, Parcel parcel, List<Field> allFields) {
		// Ascending order so reads follow the sequence createParcel wrote. Equal orders keep
		// getDeclaredFields order, which Java does not fix.
		Collections.sort(allFields, new Comparator<Field>() {
			@Override
			public int compare(Field field, Field field2) {
				PIUnParcel annotation1 =
						field.getAnnotation(PIUnParcel.class);
				PIUnParcel annotation2 =
						field2.getAnnotation(PIUnParcel.class);
				return Integer.valueOf(annotation1.order()).compareTo(annotation2.order());
			}
		});
		for (Field field : allFields) {
			try {
				// The value is read before set, so a field that fails to set still consumes its
				// value and later fields stay aligned.
				field.set(lobject, parcel.readValue(null));
			} catch (Exception e) {
				//Fail silently
			}
		}
	}

	/**
	 * Writes into the caller's parcel and returns that same parcel.
	 */
	public static Parcel createParcel(Object inObject, Parcel lParcel) {
		List<Field> allFields = new ArrayList<Field>();
		allFields = getAllFieldsWithParcelAnnotation(allFields, inObject.getClass());
		return parcelAllFields(lParcel, inObject, allFields);
	}

	private static Parcel parcelAllFields(Parcel parcel, Object inObject, List<Field> allFields) {
		Collections.sort(allFields, new Comparator<Field>() {
			@Override
			public int compare(Field field, Field field2) {
				PIParcel annotation1 =
						field.getAnnotation(PIParcel.class);
				PIParcel annotation2 =
						field2.getAnnotation(PIParcel.class);
				return Integer.valueOf(annotation1.order()).compareTo(annotation2.order());
			}
		});
		for (Field field : allFields) {
			try {
				Object obj = field.get(inObject);

				// Each field adds exactly one value, which one readValue on the loading side
				// consumes.
				parcel.writeValue(obj);
			} catch (IllegalAccessException e) {
				// setAccessible is not called, so an inaccessible field throws here and writes
				// null in its place.
				e.printStackTrace();
				parcel.writeValue(null);
			}
		}

		return parcel;
	}


	/**
	 * Scans through the declared fields of a class marked with @PIUnParcel to add to a List<Field> object.
	 * The List is then returned.
	 * @param inputFields List<Field> object
	 * @param cls Class
	 * @return List of Field
	 */
	private static List<Field> getAllFieldsWithUnParcelAnnotation(List<Field> inputFields, Class<?> cls){
		// Only this class's own fields; superclasses are not scanned, unlike in Bundler.
		for(Field f : cls.getDeclaredFields()){
			if ((PowerUtils.isData(f.getType().getName()) || ReflectionUtils.isClassChild(f.getType(), "java.lang.Object")) && f.isAnnotationPresent(PIUnParcel.class))
				inputFields.add(f);
		}
		return inputFields;
	}

	private static List<Field> getAllFieldsWithParcelAnnotation(List<Field> inputFields, Class<?> cls){
		for(Field f : cls.getDeclaredFields()){
			if ((PowerUtils.isData(f.getType().getName()) || ReflectionUtils.isClassChild(f.getType(), "java.lang.Object")) && f.isAnnotationPresent(PIParcel.class))
				inputFields.add(f);
		}
		return inputFields;
	}
}
