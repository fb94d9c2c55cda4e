package com.lorretor.android.parser;

import java.util.List;
import java.util.Map;

/**
 * Fills objects from a source format: InputType holds one object, ListInputType a list.
 */
public interface Parser<Result, InputType, ListInputType> {

	/** A new instance of the class filled from the data, or null if none can be created. */
	Result parse(Class inDataObject, InputType inData);

	/** Fills the fields of the object whose names are keys of the data. */
	void parse(Result inDataObject, InputType inData);

	/** A new list of listClass holding one inDataClass item per element. */
	<P extends List<Result>> P parseList(Class listClass, Class inDataClass, ListInputType inData);

	/** A map of the field's declared type, its values of the field's value type argument. */
	<Q extends Map> Q parseMap(FieldWrapper field, InputType inData);

	<P> P[] parseArray(Class<P> arrayClass, ListInputType input);
}
