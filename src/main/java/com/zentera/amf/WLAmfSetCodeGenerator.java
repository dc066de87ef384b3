package com.zentera.amf;

import com.zentera.plugin.SetCodeGenerator;

/**
 * AMF set code generator.
 * This class generates Java code representation of AMF objects.
 */
public class WLAmfSetCodeGenerator extends SetCodeGenerator {

	/** Name of variable to use in generated set call. */
	private final String name;
	
	/**
	 * Constructor.
	 * @param name name of variable to use in generated set call 
	 */
	public WLAmfSetCodeGenerator(final String name) {
		this.name = name;
	}

	/**
	 * Overrides super-class value generator.
	 * Generates set code which can be compiled directly in Java.
	 */
	@Override
	protected String getSetExpression( final String path, final String value) {
		
		// The value is inserted as-is and must already be a Java expression. For example, name
		// wlAmfMessage, path "a.b" and value 8.2 give setAMFValueExt(wlAmfMessage, "a.b", 8.2);
		return "setAMFValueExt(" + this.name + ", \"" +path + "\", "+value+");";
	}
}
