package com.zentera.plugin;

import java.text.ParseException;

/**
 * Interface that represents a message, whatever the protocol and type
 */
public interface IMessage {

	public void dispose();

	public String getMessage();

	/**
	 * Returns a readable text form of the parsed message structure.
	 */
	public String getMessageStrcutre();

	public String generateSetCode();

	/**
	 * Sets a numeric value at a dotted path; an empty path replaces the whole message object.
	 */
	public void setValue(String path, double value) throws IllegalAccessException, ParseException; // NOSONAR

	public void setValue(String path, Object value)	throws IllegalAccessException, ParseException;

	public Object getObjectValue(String path) throws IllegalAccessException, ParseException;


}
