/*
 * Collects one text line per terminal value met in a walk, in the form path = value, into a buffer
 * that getObjectStructure reads back. Strings are quoted and escaped, and long ones are split over
 * several lines.
 */
package com.zentera.plugin;

/**
 * An object visitor to print a tree-like structure of the object along with the string representation of
 * actual values.
 */
public class ObjectStructureGetter implements IObjectVisitor {
	
	private static final String cEOLN = "\n";
	
	private StringBuilder mObjectStructure;
	
	public ObjectStructureGetter() {
		mObjectStructure = new StringBuilder();
	}

	@Override
	public void onTerminalString(Object object, String path, String stringValue) {
		// Splitting happens before escaping, so a 460-character chunk can print longer once quotes
		// or backslashes are escaped. E.g. a 1000-character string prints 460 characters after the
		// opening quote, then lines of 460 and 80 characters, with the closing quote ending the
		// last line.
		if (stringValue.length() <= WLConstants.cMaxCharsInString) {
			mObjectStructure.append(path + " = \"" + PluginUtils.formatValueForPringting(stringValue) + "\"" + cEOLN);
		} else {
			mObjectStructure.append(path + " = \"" + PluginUtils.formatValueForPringting(stringValue.substring(0, WLConstants.cMaxCharsInString)));
			stringValue = stringValue.substring(WLConstants.cMaxCharsInString);
			for (; stringValue.length() > 0; ) {
				mObjectStructure.append(cEOLN);
				int chars = Math.min(stringValue.length(), WLConstants.cMaxCharsInString);
				mObjectStructure.append(PluginUtils.formatValueForPringting(stringValue.substring(0, chars)));
				stringValue = stringValue.substring(chars);
			}
			mObjectStructure.append("\"" + cEOLN);
		}
	}

	@Override
	public void onTerminalPrimitive(Object object, String path, String stringValue, String typeName) {
		// typeName is not used; the value is printed as given, without quotes.
		mObjectStructure.append(path + " = " + stringValue + cEOLN);
		
	}

	@Override
	public void onTerminalDate(Object object, String path, String stringValue) {
		mObjectStructure.append(path + " = " + stringValue + cEOLN);
	}
	
	public String getObjectStructure() {
		return mObjectStructure.toString();
	}
	
}
