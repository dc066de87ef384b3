package com.zentera.plugin;

import com.zentera.amf.WLAmfException;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * a Facade for accessing message objects
 *
 */
public abstract class MessageNavigator {
	private static Logger logger = Logger.getLogger(MessageNavigator.class.getName());

	/**
     * Extracts a field from an object, by a dot-separated path notation
     * @param message The object to be addressed
     * @param path the path to a field in the object
     * @return The value of the field, or null
     * @throws IllegalAccessException
     * @throws ParseException 
     */
    public static Object getObjectValue(Object message, String path) throws IllegalAccessException, ParseException {

        Object objectValue = ObjectExplorer.getObjectValue(message, path);

        if(objectValue == null) {
                logger.info("getObjectValue returned null");
        } else {
                // The value's class name is logged so a wrong path can be told apart from a value
                // of an unexpected type.
                logger.fine("getObjectValue returned " + objectValue + ", type:" + objectValue.getClass().getName());
        }
        return objectValue;
    }

    /**
     * Convenience method returning the addressed value cast to a String.
     * For a numeric value, consider the getNumericValue method instead.
     * @param message The object to be addressed
     * @param path the path to a field in the object
     * @return The value of the field, or null
     * @throws IllegalAccessException 
     * @throws ParseException 
     */
    public static String getStringValue(Object message, String path) throws IllegalAccessException, ParseException {
        // Throws ClassCastException when the addressed value is not a String; null passes through
        // as null.
        return (String)ObjectExplorer.getObjectValue(message, path);
    }

    /**
     * Extracts a numeric field from an object, by a dot-separated path notation
     * @param object The object to be addressed
     * @param path the path to a field in the object
     * @return The numeric value of the field, or 0 if it is null
     * @throws IllegalAccessException
     * @throws ParseException
     */
    public static double getNumericValue(Object object, String path) throws IllegalAccessException, ParseException{
        Object value = ObjectExplorer.getObjectValue(object, path);
        // A missing value reads as 0, so callers cannot tell a null field from a real zero except
        // by the warning in the log.
        if(value == null){
            logger.warning("null value returned extracting path " + path);
            return 0;
        }
        if(!(value instanceof Number)){
            // Non-numeric values fail loudly rather than being parsed from their text, e.g. the
            // String "5" is rejected.
            throw new WLAmfException("Cannot extract numeric value. got " + value.toString() + ", type:" + value.getClass().getName());
        }
        return ((Number)value).doubleValue();
    }
    
    /**
     * String value convenience method to setObjectValue(Object, String, Object)
     * @param message The object to be addressed
     * @param path the path to a field in the object
     * @param value the new value
     * @return The previous value.
     * @throws IllegalAccessException 
     * @throws ParseException 
     */
    public  static String setStringValue(Object message, String path, String value) throws IllegalAccessException, ParseException {
        // The return value is the setter's previous value cast to String, so a non-String old
        // value throws ClassCastException after the new value has already been written.
        return (String)ObjectExplorer.setObjectValue(message, path, value);
    }

    /**
     * Numeric value convenience method to setObjectValue(Object, String, Object)
     * @param object The object to be addressed
     * @param path the path to a field in the object
     * @param value The new value for the field
     * @return The old value, which was replaced
     * @throws IllegalAccessException
     * @throws ParseException
     */
    public static double setNumericValue(Object object, String path, double value) throws IllegalAccessException, ParseException{
        // The double is autoboxed to Double before it reaches the setter.
        Object oldObj = ObjectExplorer.setObjectValue(object, path, value);
        // A null old value reads as 0, as in getNumericValue; one that is not a Number throws
        // ClassCastException after the set has happened.
        return oldObj == null ? 0 : ((Number)oldObj).doubleValue();
    }

    /**
     * Sets a field in an object, by a dot-separated path notation
     * @param object The object to be addressed
     * @param path the path to a field in the object
     * @param value the new value for the field
     * @throws IllegalAccessException
     * @throws ParseException
     */
    public static void setValue(Object object, String path, Object value) throws IllegalAccessException, ParseException{
        ObjectExplorer.setObjectValue(object, path, value);
    }

    /**
     * Returns the code generator used for setting values on the given target variable
     * 
     */
    protected abstract SetCodeGenerator getSetCodeGenerator(final String targetVar);
    
    /**
     * Creates a descriptive structure of an object or an adaptation message
     * @param message the object to generate a structure for 
     * @return A string representation of the stucture of the object
     */
    public static String getMessageStructure(Object message) {
        logger.entering("MessageNavigator", "getMessageStructure Object");
        try { 
         String objectStructure = ObjectExplorer.getObjectStructure(message);
        
            if(objectStructure == null) {
                logger.warning("Object structure is null");
            }
        
        return objectStructure;
        
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unexpected error occurred in getMessageStructure(Object)", e);
            // Any runtime failure is logged and rewrapped, so callers get a RuntimeException with
            // this message whose cause is the original.
            throw new RuntimeException("Unexpected error occurred in getMessageStructure(Object)", e);
        }
        
    }
 
   
}
