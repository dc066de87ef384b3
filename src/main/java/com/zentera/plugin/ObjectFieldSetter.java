/*
 * Writes one fixed value, given at construction, into each terminal slot that a walk over an
 * object reaches: a field, an array slot, a list element or a map entry. Each callback first calls
 * the same callback of the parent visitor, then converts the value to the kind the slot holds
 * before storing it. Numbers must arrive as a Double and are narrowed to the slot's numeric type.
 * Date slots take text parsed with a fixed pattern, and anything else is stored unchanged. Whole
 * objects cannot be replaced, so that callback always throws.
 */
package com.zentera.plugin;

import com.zentera.serialization.WLJavaException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**  An object visitor derivative to set the value in a corresponding field/list/array/map value.
 */
public class ObjectFieldSetter extends ObjectFieldGetter {
	
	/**
	 * The value written to every terminal reached; numeric slots need it to be a Double, or the
	 * cast throws ClassCastException.
	 */
	private Object mValue = null;
	
	private static Logger logger = 
			Logger.getLogger(ObjectFieldSetter.class.getName());
	
	
	/**
	 * Package-private, so instances are made only within this package.
	 */
	ObjectFieldSetter(Object v) {
		mValue = v;
	}

	@Override
	public void onTerminalField(Object object, Field field, Object element)
			throws IllegalArgumentException, IllegalAccessException, ParseException
	{
		super.onTerminalField(object, field, element);
		logger.finer("Setting field " + field + " to " + mValue);
		// Primitive fields are matched on the declared field type; the casts narrow the Double,
		// e.g. 7.8 becomes 7 for an int field, and 300.0 becomes 44 for a byte field because the
		// double is first narrowed to int and only the low eight bits are kept. A boolean or char
		// field is not matched here and falls through to the checks on element.
		if (field.getType().equals(byte.class)) {
			field.setByte(object, (byte)(double)(Double)mValue);
		} else if (field.getType().equals(short.class)) {
			field.setShort(object, (short)(double)(Double)mValue);
		} else if (field.getType().equals(long.class)) {
			field.setLong(object, (long)(double)(Double)mValue);
		} else if (field.getType().equals(int.class)) {
			field.setInt(object, (int)(double)(Double)mValue);
		} else if (field.getType().equals(float.class)) {
			field.setFloat(object, (float)(double)(Double)mValue);
		} else if (field.getType().equals(double.class)) {
			field.setDouble(object, (Double)mValue);
		} else if (element == null) {
			// An unset field has no class to follow, so it takes mValue as is.
			field.set(object, mValue);
		} else if (element.getClass().equals(Byte.class)) {
			// Reference-typed fields are matched on the runtime class of element rather than on
			// the declared type, so the boxed type stored follows element's class.
			field.set(object, ((Double)mValue).byteValue());
		} else if (element.getClass().equals(Short.class)) {
			field.set(object, ((Double)mValue).shortValue());
		} else if (element.getClass().equals(Long.class)) {
			field.set(object, ((Double)mValue).longValue());
		} else if (element.getClass().equals(Integer.class)) {
			field.set(object, ((Double)mValue).intValue());
		} else if (element.getClass().equals(Float.class)) {
			field.set(object, ((Double)mValue).floatValue());
		} else if (element.getClass().equals(Double.class)) {
			field.set(object, ((Double)mValue).doubleValue());
		} else if (element.getClass().equals(java.util.Date.class)) {
			// DateFormat.parse reads mValue's text from its start in the form
			// yyyy-MM-dd'T'HH:mm:ss and throws ParseException if it does not match; trailing text
			// is ignored and the default time zone applies.
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			field.set(object, dateFormat.parse(mValue.toString()));
		} else {
			// Strings and other types are stored unchanged; Field.set throws
			// IllegalArgumentException if mValue does not fit the field's type.
			field.set(object, mValue);
		}
	}

	@Override
	public void onTerminalArrayElement(Object array, int arrayIndex, Object element)
	throws ParseException {
		super.onTerminalArrayElement(array, arrayIndex, element);
		logger.finer("Setting array value at index " + arrayIndex + " to " + mValue);
		// The branch follows the class of the element now in the slot, so a Long slot gets a long
		// even when mValue holds a fraction, e.g. 7.8 becomes 7; an empty slot takes mValue as is.
		if (element == null) {
			Array.set(array, arrayIndex, mValue);
		} else if (element.getClass().equals(Byte.class)) {
			Array.set(array, arrayIndex, (byte)(double)(Double)mValue);
		} else if (element.getClass().equals(Short.class)) {
			Array.set(array, arrayIndex, (short)(double)(Double)mValue);
		} else if (element.getClass().equals(Long.class)) {
			Array.set(array, arrayIndex, (long)(double)(Double)mValue);
		} else if (element.getClass().equals(Integer.class)) {
			Array.set(array, arrayIndex, (int)(double)(Double)mValue);
		} else if (element.getClass().equals(Float.class)) {
			Array.set(array, arrayIndex, (float)(double)(Double)mValue);
		} else if (element.getClass().equals(Double.class)) {
			Array.set(array, arrayIndex, ((Double)mValue).doubleValue());
		} else if (element.getClass().equals(Date.class)) {
			// Same pattern as for fields; a mismatch throws ParseException before Array.set runs,
			// so the slot keeps its old value.
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Array.set(array, arrayIndex, dateFormat.parse(mValue.toString()));
		} else {
			// Array.set throws IllegalArgumentException if mValue's type does not fit the array's
			// component type.
			Array.set(array, arrayIndex, mValue);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onTerminalListElement(List list, int listIndex, Object element) throws ParseException {
		super.onTerminalListElement(list, listIndex, element);
		logger.finer("Setting list value at index " + listIndex + " to " + mValue);
		// The element's own class picks the boxed type put back, so the list keeps the same
		// element type; a null element is replaced by mValue as is.
		if (element == null) {
			list.set(listIndex, mValue);
		} else if (element.getClass().equals(Byte.class)) {
			list.set(listIndex, (byte)(double)(Double)mValue);
		} else if (element.getClass().equals(Short.class)) {
			list.set(listIndex, (short)(double)(Double)mValue);
		} else if (element.getClass().equals(Long.class)) {
			list.set(listIndex, (long)(double)(Double)mValue);
		} else if (element.getClass().equals(Integer.class)) {
			list.set(listIndex, (int)(double)(Double)mValue);
		} else if (element.getClass().equals(Float.class)) {
			list.set(listIndex, (float)(double)(Double)mValue);
		} else if (element.getClass().equals(Double.class)) {
			list.set(listIndex, ((Double)mValue).doubleValue());
		} else if (element.getClass().equals(Date.class)) {
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			list.set(listIndex, dateFormat.parse(mValue.toString()));
		} else {
			// List.set needs listIndex to be within the list's size, else it throws
			// IndexOutOfBoundsException; it never grows the list.
			list.set(listIndex, mValue);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onTerminalMapValue(Map map, String key, Object element) throws ParseException {
		super.onTerminalMapValue(map, key, element);
		logger.finer("Setting map value for key " + key + " to " + mValue);
		// put replaces the value for key with one of the same boxed type as the old value; a null
		// old value is replaced by mValue as is.
		if (element == null) {
			// When element is null, put adds the key if the map lacked it.
			map.put(key, mValue);
		} else if (element.getClass().equals(Byte.class)) {
			map.put(key, (byte)(double)(Double)mValue);
		} else if (element.getClass().equals(Short.class)) {
			map.put(key, (short)(double)(Double)mValue);
		} else if (element.getClass().equals(Long.class)) {
			map.put(key, (long)(double)(Double)mValue);
		} else if (element.getClass().equals(Integer.class)) {
			map.put(key, (int)(double)(Double)mValue);
		} else if (element.getClass().equals(Float.class)) {
			map.put(key, (float)(double)(Double)mValue);
		} else if (element.getClass().equals(Double.class)) {
			map.put(key, ((Double)mValue).doubleValue());
		} else if (element.getClass().equals(java.util.Date.class)) {
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			map.put(key, dateFormat.parse(mValue.toString()));
		} else {
			map.put(key, mValue);
		}
	}
	
	@Override
	public void onTerminalObject(Object object) {
		// A whole non-terminal object cannot take the value, so reaching one throws
		// WLJavaException.
		throw new WLJavaException("Cannot set object values");
	}

}
