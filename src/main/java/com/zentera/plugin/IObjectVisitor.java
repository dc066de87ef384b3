package com.zentera.plugin;

/**
 * Notifies the visiting object on terminal values while visiting an object
 */
public interface IObjectVisitor {
	
	/**
	 * Called for each leaf value obj met while visiting; path is its path from the visited object.
	 */
	public void onTerminalString(Object obj, String path, String value);
	public void onTerminalPrimitive(Object obj, String path, String value, String type);
	public void onTerminalDate(Object obj, String path, String value); 

}
