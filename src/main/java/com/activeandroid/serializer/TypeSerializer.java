package com.activeandroid.serializer;

/**
 * Turns a field type the database can't hold into one it can. Serializers are named in the
 * manifest meta-data AA_SERIALIZERS and picked by the field's declared class.
 */
public abstract class TypeSerializer {
	public abstract Class<?> getDeserializedType();

	public abstract Class<?> getSerializedType();

	public abstract Object serialize(Object data);

	public abstract Object deserialize(Object data);
}
