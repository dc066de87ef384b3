package com.zentera.plugin;

/**
 * Notifies the visiting object on terminal values while visiting an object
 */
public interface IObjectVisitor {
	
	/**
	 * Called for each leaf value met while visiting; name is the field name inside obj.
	 */
	public void onTerminalString(Object obj, String name, String value);
	public void onTerminalPrimitive(Object obj, String name, String type, String value);
	public void onTerminalDate(Object obj, String name, String value); 

}
