/*
 * Holds the value found at the end of a path walk: ObjectExplorer.getObjectValue makes one getter
 * per lookup, passes it to navigateObject, which calls whichever terminal callback the path ends
 * in, and then reads the result through getField.
 */
package com.zentera.plugin;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * navigator which simply gets data
 *
 */
public class ObjectFieldGetter implements IObjectNavigator {
	/**
	 * The value of a field in the analyzed object.
	 */
	private Object mField = null;


	@Override
	public void onTerminalField(Object containingObject, Field field, Object fieldObject) throws IllegalArgumentException,
	IllegalAccessException, ParseException {

		// A null field value is stored as is; the navigator only logs a warning for it.
		mField = fieldObject;
	}

	@Override
	public void onTerminalArrayElement(Object arrayObject, int arrayIndex, Object elementObject) throws ParseException {

		mField = elementObject;
	}

	@Override
	public void onTerminalListElement(List listObject, int listIndex, Object elementObject) throws ParseException {

		mField = elementObject;
	}

	@Override
	public void onTerminalMapValue(Map mapObject, String key, Object valueObject) throws ParseException{

		mField = valueObject;
	}

	@Override
	public void onTerminalObject(Object   object) {
		mField = object;
	}

	/**
	 * Returns null both when the addressed value is null and when no terminal callback has run
	 * yet.
	 */
	public Object getField(){
		return mField;
	}
}
