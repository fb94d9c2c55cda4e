package com.lorretor.android.parser;

/**
 * An object that fills some of its fields itself.
 */
public interface FieldParsible {

	/**
	 * Called for each data key that names a field, before the parser's own handling.
	 *
	 * @return true if the field was handled, so the parser skips it
	 */
	boolean parseField(String inFieldName, Setter inSetter, Object inData);
}
