package com.zentera.plugin;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to handle a message
 */
public abstract class BaseMessage implements IMessage {

	private static Logger logger = Logger.getLogger(BaseMessage.class.getName());
	/**
	 * Atomic so that message ids stay unique when messages are built on several threads.
	 */
	private static AtomicLong messageIdGenerator = new AtomicLong(); // counter to generate unique id for each message object

	// --- Fields
	// The object parsed from the input
	protected Object internalObject = null;
	
	// The byte array the object was constructed from
	protected byte[] input = null;

	// unique Id auto-generated whenever & wherever a new message object is created.
	protected final long messageId = messageIdGenerator.incrementAndGet();

	// same value for all instances
	protected final static long sessionId = System.currentTimeMillis();

	/** if failed, and there was info, add it */
	protected Throwable initializationError;

	protected abstract Object createInternalObject();

	public abstract byte[] toByteArray();

	@Override
	public abstract String generateSetCode();

	// --------------------------------------------------- constructors

	public BaseMessage(byte[] buffer) {
		logger.entering("BaseMessage", "constructor(byte[])");
		
		// save original input
		this.input = buffer;

		// optionally dump every message to the configured folder
		String full_dump_folder = System.getProperty("com.zentera.amf.full_dump_folder");
		// Dumping is turned on only by this system property; a failure while dumping is logged and
		// never stops construction.
		if (full_dump_folder != null) {
			String prefix = "amf_dump_" + this.messageId + "_";
			try {
				File dumpFolder = new File(full_dump_folder);
				dumpFolder.mkdirs();
				// createTempFile adds a random part to the name, so messages with the same id
				// never overwrite one another.
				File dumpFile = File.createTempFile(prefix, ".bin",	new File(full_dump_folder));
				PluginUtils.dumpMessage(buffer, dumpFile);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception dumping message", e);
			}
		}
	}

	public BaseMessage(String hexString) {
		this(PluginUtils.hexStringToByteArray(hexString));
	}


	// to get the internal object
	public Object getObject() {
		return internalObject;
	}


	@Override
	public void dispose() {
		this.input = null;
		this.internalObject = null;
		logger.finer("disposed");
	}


	/**
	 * @return true if initialization succeeded
	 */
	public boolean initialized() {
		// A message counts as initialized only when its internal object is non-null; dispose makes
		// this false again.
		return this.internalObject != null;
	}


	/**
	 * return the raw message in hex format
	 */
	@Override
	public String getMessage() {
		// Depends on the subclass toByteArray, so it throws wherever that is not implemented.
		return PluginUtils.byteArrayToHexString(toByteArray());
	}

	// return string representation of the message structure
	@Override
	public String getMessageStrcutre() {
		if (initialized() == false) {
			if (initializationError != null) {
				return "//NOT INITIALIZED: "	+ initializationError.toString();
			} else {
				return "NOT INITIALZED";
			}
		}
		return MessageNavigator.getMessageStructure(getObject());
	}


	/**
	 * Sets numeric value in message
	 * 
	 * @param path The path of the property to set
	 * @param value the value of the numeric property to set
	 */
	public void setNumericValue(final String path, final double value) throws IllegalAccessException,	ParseException { // NOSONAR
		// Unlike setValue, this silently does nothing on an uninitialized message.
		if (this.internalObject == null)
			return;

		// An empty path replaces the whole internal object with the boxed number.
		if (path.isEmpty() == true) {
			this.internalObject = value;
			return;
		}

		MessageNavigator.setNumericValue(this.internalObject, trimPath(path), value);
	}


	/**
	 * Sets the value of a numeric property
	 * 
	 * @param path The path of the property to set
	 * @param value the value of the numeric property to set
	 * @throws IllegalAccessException
	 */
	@Override
	public void setValue(final String path, final double value) throws IllegalAccessException,	ParseException { // NOSONAR
		logger.entering("BaseMessage", "setValue(path,double)");

		if (this.internalObject == null) {
			throw new IllegalArgumentException("Cannot set value to a null message. Path=" + path + ", value=" + value);
		}

		if (path.isEmpty() == true) {
			this.internalObject = value;
			return;
		}

		MessageNavigator.setValue(this.internalObject, trimPath(path), value);
	}


	/**
	 * Sets the value of some object
	 * 
	 * @param path The path of the property to set
	 * @param value the value of the numeric property to set
	 * @throws IllegalAccessException
	 */
	@Override
	public void setValue(final String path, final Object value)	throws IllegalAccessException, ParseException {
		logger.entering("BaseMessage", "setValue('" + path + "', '" + value	+ "')");

		if (this.internalObject == null) {
			throw new IllegalArgumentException("Cannot set value to a null message. Path=" + path + ", value=" + value);
		}

		// if object type is same as path, than we just replace whole object, as this is top class
		if ((path.isEmpty() == false)
				&& (path.equals(value.getClass().getSimpleName()) == false)) {
			MessageNavigator.setValue(this.internalObject, trimPath(path), value);
		} else {
			this.internalObject = value;
			return;
		}
	}


	/**
	 * @param path
	 * @param value
	 * @throws IllegalAccessException
	 */
	public void setStringValue(final String path, final String value)	throws IllegalAccessException, ParseException { // NOSONAR
		if (internalObject == null)
			return;

		MessageNavigator.setStringValue(internalObject, trimPath(path), value);
	}


	/**
	 * @param path
	 * @return
	 * @throws IllegalAccessException
	 */
	public String getStringValue(final String path) throws IllegalAccessException, ParseException {
		// Uninitialized messages return the text "undefined" instead of throwing.
		if (internalObject == null)
			return "undefined";

		return MessageNavigator.getStringValue(internalObject, trimPath(path));
	}


	/**
	 * @param path
	 * @return
	 * @throws IllegalAccessException
	 */
	public double getNumericValue(final String path) throws IllegalAccessException, ParseException { // NOSONAR
		logger.entering("BaseMessage", "getNumericValue");

		// Returns -1 when uninitialized, so -1 cannot be told apart from a real value of -1.
		if (internalObject == null)
			return -1;

		return MessageNavigator.getNumericValue(internalObject, trimPath(path));
	}


	@Override
	public Object getObjectValue(final String path) throws IllegalAccessException, ParseException {
		logger.entering("BaseMessage", "getObjectValue for path " + path);

		if (internalObject == null) {
			throw new IllegalStateException("Cannnot get value, object not initialized");
		}

		try {
			return MessageNavigator.getObjectValue(this.internalObject,	trimPath(path));
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Error getting object value", e);
			throw e;
		} finally {
			logger.exiting("BaseMessage", "getObjectValue");
		}
	}


	/**
	 * Searches public fields only (getField), walking up the superclass chain and stopping at
	 * Object; returns null when the field is not found.
	 */
	private Field getField(final Object obj, Class clazz, final String name) {
		
		Field field = null;
		Class aClass = null;

		// recursion stops at Object
		if (clazz.equals(Object.class)) {
			return field;
		}

		final String cname = clazz.getName();
		try {
			aClass = Class.forName(cname);

		} catch (ClassNotFoundException e) {
			logger.log(Level.WARNING, "class not found", e);
			return field;
		}
		try {
			field = aClass.getField(name);
			field.setAccessible(true);
		} catch (SecurityException e) {
			logger.log(Level.WARNING, "security exception", e);
		} catch (NoSuchFieldException e) {
			logger.log(Level.WARNING, "no such field", e);
		}
		if (field == null && aClass.getSuperclass() != null) {
			field = getField(obj, aClass.getSuperclass(), name);
		}
		return field;
	}


	/**
	 * The path is dot-separated and its first segment is skipped. An array or List field takes the
	 * next segment as its index; a Map field takes a key class name and then a key, for example
	 * "x.map.java.lang.String.k".
	 */
	public Field setFieldByPath(Object obj, Class clazz, final String path, Object value) {
		
		final String[] result = path.split("\\.");
		Field field = null;

		Class aClass = null;
		Object parent = null;
		int arrayListIndex = 0;

		for (int i = 1; i < result.length; i++) {
			final String name = clazz.getName();
			field = null;

			try {
				aClass = Class.forName(name);
			} catch (ClassNotFoundException e) {
				logger.log(Level.WARNING, "class not found", e);
				return field;
			}

			try {
				field = aClass.getDeclaredField(result[i]);
				field.setAccessible(true);
			} catch (SecurityException e) {
				logger.log(Level.WARNING, "security", e);
			} catch (NoSuchFieldException e) {
				logger.log(Level.WARNING, "no such field", e);
			}

			// look up the field in the superclasses
			if (field == null && aClass.getSuperclass() != null) {
				field = getField(obj, aClass.getSuperclass(), result[i]);
			}

			if (field == null) {
				return field;
			}
			try {
				parent = obj;
				obj = field.get(obj);
				clazz = obj == null ? clazz : obj.getClass();
			} catch (IllegalArgumentException e) {
				logger.log(Level.WARNING, "illegal argument", e);
			} catch (IllegalAccessException e) {
				logger.log(Level.WARNING, "illegal access", e);
			}

			// handle Array
			if (field.getType().isArray()) {
				final Object[] array = (Object[]) obj;
				i++;

				// A missing or non-numeric index segment throws here; the exception is not caught
				// in this method.
				arrayListIndex = Integer.parseInt(result[i]);
				parent = obj;
				obj = Array.get(array, arrayListIndex);
				clazz = obj == null ? clazz : obj.getClass();
			}

			// check if member of List
			if (obj instanceof java.util.List) {
				final List list = (List) obj;
				i++;

				arrayListIndex = Integer.parseInt(result[i]);
				parent = obj;
				obj = list.get(arrayListIndex);
				clazz = obj == null ? clazz : obj.getClass();
			} else {

				// check if memeber of set or hash
				if (obj instanceof java.util.Map) {
					final Map map = (Map) obj;
					i++;

					String keyType = result[i];
					i++;
					Class keyClass = null;

					// A dotted class name spans several segments; they are joined until a class is
					// found, and the segment after it is the key.
					while (keyClass == null) {
						try {
							keyClass = Class.forName(keyType);
						} catch (ClassNotFoundException e) {
							if (i + 1 >= result.length) {
								logger.log(Level.WARNING, "class not found", e);
								return null;
							}
							keyType += "." + result[i];
							i++;
						}
					}
					Object key = null;

					// Only String and Integer keys are built; for any other key class the key
					// stays null and no entry matches.
					if (keyClass.getName().equals("java.lang.String")) {
						key = result[i];
					} else if (keyClass.getName().equals("java.lang.Integer")) {
						// decode also accepts hex and octal forms, such as "0x1F" for 31.
						key = Integer.decode(result[i]);
					}
					Map.Entry entry = null;

					final Set entrySet = map.entrySet();
					final Iterator iterator = entrySet.iterator();

					while (iterator.hasNext()) {
						entry = (Map.Entry) iterator.next();

						if (entry.getKey().equals(key)) {
							break;
						}
					}

					if (entry == null || !entry.getKey().equals(key)) {
						return null;
					}
					parent = entry;
					obj = map.get(key);
					clazz = obj == null ? clazz : obj.getClass();

					// Skips the array and List checks for the Map value and goes on with the next
					// path segment.
					continue;
				}
				if (obj instanceof java.util.Set) {
				}
			}
		}

		if (field != null) {
			try {
				field.setAccessible(true);

				if (parent.getClass().isArray()) {
					if (!field.getType().getComponentType().isPrimitive()
							&& field.getType().getComponentType().equals(String.class)) {
						Array.set(parent, arrayListIndex, value);
					}
				} else if (parent instanceof java.util.List) {
					final List list = (List) parent;
					list.set(arrayListIndex, value);
				} else if (parent instanceof java.util.Map.Entry) {
					final Map.Entry entry = (Map.Entry) parent;

					entry.setValue(value);
				} else if (parent instanceof java.util.Set) {
				} else {
					// a plain field of the last parent object
					field.set(parent, value);
				}
			} catch (IllegalAccessException e) {
				logger.log(Level.WARNING, "illegal access", e);
			} catch (IllegalArgumentException e) {
				logger.log(Level.WARNING, "illegal argument", e);
			}
		}
		return field;
	}


	// set value inside the message
	public void setString(final String path, final String value) {
		// Throws NullPointerException when the message is not initialized.
		setFieldByPath(internalObject, internalObject.getClass(), path, value);
	}


	public void setDouble(final String path, final double value) {
		final Double d = new Double(value);
		setFieldByPath(internalObject, internalObject.getClass(), path, d);
	}


	public void setInt(final String path, final Integer value) {
		final Integer d = new Integer(value);
		setFieldByPath(internalObject, internalObject.getClass(), path, d);
	}


	public void setLong(final String path, final long value) {
		final Long d = new Long(value);
		setFieldByPath(internalObject, internalObject.getClass(), path, d);
	}


	public void setFloat(final String path, final float value) {
		final Float d = new Float(value);
		setFieldByPath(internalObject, internalObject.getClass(), path, d);
	}


	public void setBoolean(final String path, final boolean value) {
		final Boolean d = new Boolean(value);
		setFieldByPath(internalObject, internalObject.getClass(), path, d);
	}

	// removes a leading "ActionMessage" from the path
	private String trimPath(final String path) {
		// Only a prefix at the very start is removed, so "ActionMessage.body" becomes ".body".
		return path.replaceFirst("^ActionMessage", "");
	}


	/**
	 * @return the messageId
	 */
	public long getMessageId() {
		return messageId;
	}

}
