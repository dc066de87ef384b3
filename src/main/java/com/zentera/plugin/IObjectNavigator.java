/*
 * Declares five callbacks, one for each place a final value can sit: a field of an object, an
 * array index, a list index, a map entry selected by a string, or a bare object. Four of them take
 * the original value alongside.
 */
package com.zentera.plugin;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * An interface that enables any class to navigate in an object graph
 *
 */
public interface IObjectNavigator {

	public void onTerminalField(Object obj, Field field, Object originalObject)	throws IllegalArgumentException, IllegalAccessException, ParseException;
	public void onTerminalArrayElement(Object valueObject, final int index, Object originalValue) throws ParseException;	
	public void onTerminalListElement(List list, int arrayListIndex, Object originalValue) throws ParseException;	
	public void onTerminalMapValue(Map map, final String entryMappingString, Object originalValue) throws ParseException;	
	void onTerminalObject(Object obj);
}
