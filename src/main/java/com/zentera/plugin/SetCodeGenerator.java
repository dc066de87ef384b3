/*
 * Builds a block of set statements from a walk over an object, one per terminal value. Each
 * statement comes from the subclass's getSetExpression, given the path and a value literal. Every
 * emitted line starts with the comment marker, so the whole block comes out commented out. Long
 * strings are first built up in a numbered temporary variable, and getSetCode returns all text
 * emitted so far.
 */
package com.zentera.plugin;

import java.util.logging.Logger;

/**  An object visitor derivative to generate code to set field values.
 * For each terminal value, the object's path and the object's value represented as a string
 * are turned into a set expression by the subclass.
 */
public abstract class SetCodeGenerator implements IObjectVisitor {
	
	private static final String cEOLN = "\n";
	private String comment = "//";
	
	private StringBuilder mSetCode = new StringBuilder();
	/**
	 * Numbers the temporaries per instance, so the first long string uses wlTemp1 and the next
	 * wlTemp2, and names never repeat within one generator.
	 */
	private int mStringIndex = 1;
	
	private Logger setCodeLogger = 
			Logger.getLogger(SetCodeGenerator.class.getName());

	
	public SetCodeGenerator() {}

	protected abstract String getSetExpression(String pathToObject, String strValue);

	@Override
	public void onTerminalString(Object object, String path, String stringValue) {
		setCodeLogger.entering("SetCodeGenerator", "onTerminalString");
		
		if (stringValue.length() <= WLConstants.cMaxCharsInString) {
			mSetCode.append(comment + getSetExpression(path,
					"\"" + PluginUtils.formatValueForPringting(stringValue) + "\"") + cEOLN);
		} else {
			// E.g. a 1000-character string emits wlTemp1 set to its first 460 characters, then +=
			// lines of 460 and 80 characters. It finishes with a set expression whose value is the
			// variable name, not a literal.
			String tmpVarName = "wlTemp" + mStringIndex;
			mStringIndex += 1;
			mSetCode.append(comment + tmpVarName + " = \"" + PluginUtils.formatValueForPringting(
					stringValue.substring(0, WLConstants.cMaxCharsInString)) + "\";" + cEOLN);
			stringValue = stringValue.substring(WLConstants.cMaxCharsInString);
			for (; stringValue.length() > 0; ) {
				int chars = Math.min(stringValue.length(), WLConstants.cMaxCharsInString);
				mSetCode.append(comment + tmpVarName + " += \"" +
						PluginUtils.formatValueForPringting(stringValue.substring(0, chars)) + "\";" + cEOLN);
				stringValue = stringValue.substring(chars);
			}
			mSetCode.append(comment + getSetExpression(path, tmpVarName) + cEOLN);
		}
		setCodeLogger.exiting("SetCodeGenerator", "onTerminalString");
	}

	@Override
	public void onTerminalPrimitive(Object object, String path, String stringValue, String typeName) {
		setCodeLogger.entering("SetCodeGenerator", "onTerminalPrimitive");
		// The primitive's text goes in unquoted, and typeName is not used.
		mSetCode.append(comment + getSetExpression(path, stringValue) + cEOLN);
		setCodeLogger.exiting("SetCodeGenerator", "onTerminalPrimitive");
	}

	@Override
	public void onTerminalDate(Object object, String path, String stringValue) {
		setCodeLogger.entering("SetCodeGenerator", "onTerminalDate");
		// Date text is quoted but, unlike strings, not escaped.
		mSetCode.append(comment + getSetExpression(path, 
				"\"" + stringValue + "\"") + cEOLN);
		setCodeLogger.exiting("SetCodeGenerator", "onTerminalDate");
	}
	
	public String getSetCode() {
		return mSetCode.toString();
	}
	

}
