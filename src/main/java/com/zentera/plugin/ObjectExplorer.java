package com.zentera.plugin;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements recursion and filters over an object graph.
 *
 */
public class ObjectExplorer {

	/*
	 * Represents the possible control characters, corresponding to:
     * field name, class, parent class, array, list, map
	 */
	public final static char cFullFieldSelector = ':'; 
	public final static char cSimpleFieldSelector = '.';
	/**
	 * Mutable selector used for both building and parsing paths; setPathSpecLevel switches it,
	 * which changes every path produced or accepted afterwards.
	 */
	public static char mFieldSelector = cSimpleFieldSelector;
	public final static char cArraySelector = '['; 
	public final static char cArrayCloser = ']';
	public final static char cListSelector = '(';
	public final static char cListCloser = ')'; 
	public final static char cMapSelector = '{';
	public final static char cMapCloser = '}';
	public final static char cClassSelector = '+';
	public final static char cParentSelector = '-';

	/**
	 * This is a specification of 'full paths', meaning that all parent elements 
	 * are fully qualified all the way up to the root.
	 */
	public final static int cFullPathSpec = 1;
	/**
	 * This is a specification of 'reduced paths', meaning that parent class
	 * contexts are marked with the parent selector instead of class names.
	 */
	public final static int cReducedPathSpec = 2;
	/**
	 * This is a specification of 'minimal paths' meaning that parent class 
	 * references are never stated explicitly. See {@link #setPathSpecLevel(int)}
	 */
	public final static int cMinimalPathSpec = 3;
	

	/**
	 * @deprecated set the object path specification level. By default we use
	 * minimal paths
	 * @param pathSpecLevel
	 * @see {@link #cMinimalPathSpec}
	 */
	@Deprecated
	public static void setPathSpecLevel(int pathSpecLevel) {
		// Only full and minimal levels change the field selector; the reduced level leaves the
		// current selector as it is.
		ObjectExplorer.mPathSpecLevel = pathSpecLevel;

		if(mPathSpecLevel == cFullPathSpec){
			mFieldSelector = cFullFieldSelector;
		}
		if(mPathSpecLevel == cMinimalPathSpec){
			mFieldSelector = cSimpleFieldSelector;
		}
	}

	private static int mPathSpecLevel = cMinimalPathSpec; 

	private static Logger logger = Logger.getLogger(ObjectExplorer.class.getName());
	/**
	 * Zero, the default, means no depth limit; set once from a system property in the static
	 * block.
	 */
	private static long maxDepth;

	/**
	 * This is a utility method for debugging and logging. 
	 * Creates a pre-indentation string, based on the 
	 * amount of indentation needed.
	 * 
	 * @param k The length of the indentation as measured in spaces.
	 * @return A string of k spaces.
	 */
	private static String getSpaceString(int k){

		StringBuilder sb = new StringBuilder();
		for(int i=0; i<k; i++){
			sb.append(' ');
		}

		return sb.toString();
	} 

	/**
	 * Retrieves a textual representation of the structure of the object passed,
	 * in terms of its fields and containers, recursively searching sub-objects.
	 * <p>
	 * This is generally useful for understanding the structure of a message, in 
	 * matters of fields, inner objects, and value types.
	 *      
	 * @param object the object to describe
	 * @return the textual structure of the object
	 */
	public static String getObjectStructure(Object object){

		ObjectStructureGetter objectStructureGetter = new ObjectStructureGetter();
		exploreObject(object, objectStructureGetter);

		return objectStructureGetter.getObjectStructure();
	}

	/**
	 * A facade for navigating over objects using paths
	 * @param object The object to be navigated
	 * @param path The path composed of <code>':'<code/> , <code>'[' and ']'</code>, <code>'(' and ')'</code>, <code>'{' and '}'</code> , <code>'+'</code>
	 * @param navigator A suitable object navigator
	 * @throws IllegalAccessException 
	 * @throws ParseException 
	 */
	public static void navigateObject(Object object, String path, IObjectNavigator navigator) throws IllegalAccessException, ParseException{
		// a leading simple class name is optional and stripped
		if(path.startsWith(object.getClass().getSimpleName())){
			// Only the simple class name is stripped, so "Foo.bar" on a Foo object becomes ".bar".
			path = path.substring(object.getClass().getSimpleName().length());
		}
		navigateObject(object, object.getClass(), path, navigator, false);
	}



	/**
	 * exploreObject goes through an object doing the following:
	 * - general checks for internals: text, primitive, null.
	 * - specific checks for externals: Map, List, Set, Array, etc.
	 * - recursive call for exploreObject on actual fields
	 * 
	 * @param object
	 * @param visitor
	 */
	public static void exploreObject(Object object, IObjectVisitor visitor){

		Deque visitedStack = new ArrayDeque();
		// The root path starts with the simple class name, matching what navigateObject strips
		// off.
		exploreObject(object, object.getClass(), object.getClass().getSimpleName(), visitor, false, visitedStack);
	}


	/**
	 * Central recursion function
	 * 
	 * @param object
	 * @param declaredType
	 * @param path
	 * @param visitor
	 * @param isParent indicates that the object is a "virtual" parent of the original object
	 * @param visitedStack
	 */
	private static void exploreObject(Object object, Class declaredType, String path, IObjectVisitor visitor, boolean isParent, Deque visitedStack) {

		String indentString = getSpaceString(visitedStack.size());
		Class actualType = object.getClass();
		logger.finest(indentString + "Exploring " + path + ", declared: " + declaredType + ", actual: " + actualType);

		// Depth is the number of non-parent objects on the visited stack; for a limit of 3, an
		// object found three levels down is not explored.
		if(maxDepth > 0 && visitedStack.size() >= maxDepth) {
			logger.info(indentString + "Too deep, stop exploring. . Class:" + object.getClass().getName() + ", Path:" + path);
			return;
		}

		// Parent passes re-explore the same object as its superclass, so they neither check the
		// stack nor push, else the object would match itself and be skipped.
		if(!isParent) {
			for(Object o : visitedStack) {
				try {
					// Uses equals, not identity, so distinct but equal objects along one branch
					// are treated as cycles and skipped.
					if( object.equals(o) ) {
						logger.finer(indentString + "Cyclic reference to object, skipping");
						return;
					}
				} catch(Exception e) {
					logger.log(Level.WARNING, "Exception thrown while checking visited stack. 'equals' assumed false", e);
				}
			}

			visitedStack.addFirst(object);
		}
		if(!(object instanceof Serializable)) {
			// Non-serializable objects are skipped unless the system property
			// com.zentera.amf.non_serializable is true. This check comes after the push, so a
			// skipped object is popped before returning.
			if(!Boolean.getBoolean("com.zentera.amf.non_serializable")) {
				logger.warning(indentString + "Non serializable object, skipping. Class:" + object.getClass().getName() + ", Path:" + path);
				if(!isParent) {
					visitedStack.removeFirst();
				}
				return;
			} else {
				logger.finer(indentString + "Non serializable object. Class:" + object.getClass().getName() + ", Path:" + path);
			}
		} 

		// For a parent pass the declared type is what counts, so the climb stops at Object; a
		// plain Object instance is not explored.
		if((!isParent && actualType.equals(Object.class)) || (isParent && declaredType.equals(Object.class))) {
			logger.finest(indentString + "Skipping java.lang.Object exploration");
		} else if (actualType.equals(String.class)) {
			visitor.onTerminalString(object, path, object.toString());
			logger.finest(indentString + "Terminating exploration in java.lang.String");
		} else if (actualType.equals(Date.class)) {
			// A new formatter is built on each call, so no shared SimpleDateFormat state is used;
			// only exact Date instances take this branch, not subclasses.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date date = (Date) object;
			visitor.onTerminalDate(object, path,dateFormat.format(date));
			logger.finest(indentString + "Terminating exploration in java.util.Date");
		} else if (isPrimitiveClass(object)) {
			visitor.onTerminalPrimitive(object, path, object.toString(), actualType.getSimpleName());
			logger.finest(indentString + "Terminating exploration in " + actualType.getName());
		} else if (actualType.isArray()){
			exploreArrayObject(object, declaredType, path, visitor, visitedStack);
		} else if (object instanceof List<?>){
			exploreListObject(object, path, visitor, visitedStack);
		} else if (object instanceof Set<?>){
			Set set = (Set)object;
			// Sets have no index, so they are shown as arrays in iteration order, and the "[i]"
			// indexes follow that order.
			exploreArrayObject(set.toArray(), declaredType, path, visitor, visitedStack);
		} else if (object instanceof Map<?, ?>){
			exploreMapObject(object, path, visitor, visitedStack);
		} else {

			if(mPathSpecLevel == cFullPathSpec) {
				// Full paths qualify every level with "+" and the encoded name of the class explored:
				// the runtime class, or on a parent pass the superclass.
				Class exploredType = isParent ? declaredType : actualType;
				exploreObjectFields(object, exploredType, path + cClassSelector + PluginUtils.encodePath(exploredType.getName()), visitor, visitedStack);
			} else if(isParent) {
				exploreObjectFields(object, declaredType, path, visitor, visitedStack);
			} else {
				exploreObjectFields(object, actualType, path, visitor, visitedStack);
			}

			Class declaredSuperClazz = null;

			if(isParent) {
				declaredSuperClazz = declaredType.getSuperclass();
			} else {
				// The superclass chain climbs from the runtime class on the first pass, then from
				// the declared parent on each later parent pass.
				declaredSuperClazz = actualType.getSuperclass();
			}

			if (declaredSuperClazz != null){
				logger.finest(indentString + "Ascending to parent " + declaredSuperClazz.getName() );
				if(mPathSpecLevel == cReducedPathSpec) {
					// Reduced paths mark each superclass level with one "-".
					exploreObject(object, declaredSuperClazz, path + cParentSelector, visitor, true, visitedStack);
				} else {
					exploreObject(object, declaredSuperClazz, path, visitor, true, visitedStack);
				}
				logger.finest(indentString + "Descending back to " + declaredType.getName());
			} else {
				logger.finest(indentString + "No parent found");
			}

		}

		if(!isParent) {
			// Pops the entry pushed above, so only the current branch's ancestors take part in
			// cycle checks.
			visitedStack.removeFirst();
		}
	}

	private static void exploreArrayObject(Object object, Class declaredType,
			String path, IObjectVisitor visitor, Deque visitedStack) {
		String indentString = getSpaceString(visitedStack.size());
		logger.finest(indentString + "Exploring array class");

		int length = Array.getLength(object);

		if(length == 0){
			logger.finest(indentString + "Skipping empty array");
		} else {

			// The component type comes from the declared type, so for a Set passed as its toArray
			// result with a non-array declared type this is null and elements are explored one by
			// one.
			Class componentType = declaredType.getComponentType();

			if(componentType != null && componentType.isPrimitive()) {
				String typeName = componentType.getSimpleName();

				for(int i = 0; i < length; i++) {
					Object element = Array.get(object, i);
					// Elements of primitive arrays are boxed by Array.get, so they are never null
					// here.
					String value = element.toString();

					visitor.onTerminalPrimitive(element,
							path + cArraySelector + i + cArrayCloser,
							value,
							typeName);
				}

			} else {
				for(int i = 0; i < length; i++){
					//actual type could be different, e.g. object[] containing String
					Object element = Array.get(object, i);

					if(element == null) {
						logger.fine("Skipping null array item, at " + path + '[' + i + ']');
					} else {
						exploreObject(element, element.getClass(), path + cArraySelector + i + cArrayCloser, visitor, false, visitedStack);
					}
				}
			}
		}
	}

	private static void exploreListObject(Object object, String path, IObjectVisitor visitor, Deque visitedStack) {
		String indentString = getSpaceString(visitedStack.size());
		logger.finest(indentString + "Exploring java.util.List class");

		List list = (List)object;
		int length = list.size();

		if(length == 0){
			logger.finest(indentString + "Skipping empty list");
		} else {
			for(int i = 0; i < list.size(); i++){
				//actual type could be different, e.g. object<list> containing String
				Object element = list.get(i);
				if(element == null){
					logger.finest("Skipping null value of list, element at index " + i);
				} else {
					exploreObject(element, element.getClass(), path + cListSelector + i + cListCloser, visitor, false, visitedStack);
				}
			}
		}
	}

	private static void exploreMapObject(Object object, String path, IObjectVisitor visitor, Deque visitedStack) {
		String indentString = getSpaceString(visitedStack.size());
		logger.finest(indentString + "Exploring java.util.Map class");

		Map map = (Map)object;
		int length = map.size();

		if(length == 0){
			logger.finest(indentString + "Skipping empty map");
		} else {
			Set keySet = map.keySet();
			for(Iterator it = keySet.iterator(); it.hasNext();) {
				Object key = it.next();
				// Only keys whose class is exactly String are explored, since the path syntax
				// names entries by string key.
				if(!key.getClass().equals(String.class)){
					logger.info("Skipping non string key:" + key.toString());
					continue;
				}
				Object value = map.get(key);
				if(value == null){
					logger.finest(indentString + "Skipping null value of key:" + key);
					continue;
				}
				// The key is encoded so that control characters inside it don't split the path;
				// navigation decodes it again.
				exploreObject(value, value.getClass(), path + cMapSelector + PluginUtils.encodePath(key.toString()) + cMapCloser, visitor, false, visitedStack);
			}
		}
	}

	private static void exploreObjectFields(Object object, Class actualType, String path, IObjectVisitor visitor, Deque visitedStack) {
		String indentString = getSpaceString(visitedStack.size());
		logger.finest(indentString + "Exploring object fields");
		// Only fields declared on this exact class; inherited fields are reached through the
		// parent passes in exploreObject.
		Field[] fields = actualType.getDeclaredFields();

		if(fields.length == 0){
			logger.finest(indentString + "No object fields found");
		} else {
			for(int i=0; i<fields.length; i++){
				Field field = fields[i];
				logger.finest(indentString + "Exploring field " + i + " " + field.getType().getName() + " name: " + field.getName());
				exploreObjectField(object, field, path, visitor, visitedStack);
			}
		}
	}

	private static void exploreObjectField(Object object, Field field, String path, IObjectVisitor visitor, Deque visitedStack) {
		String indentString = getSpaceString(visitedStack.size());

		int mod = field.getModifiers();
		if(Modifier.isStatic(mod)){
			logger.finest(indentString + "Skipping static field");
			return;
		}

		if(Modifier.isTransient(mod)) {
			// Transient fields are shown when either of the two system properties is true.
			if(Boolean.getBoolean("com.zentera.serialization.wljavamessage.show_transient") || Boolean.getBoolean("show_transient")) {
				logger.finest(indentString + "Showing transient field");
			} else {
				logger.finest(indentString + "Skipping transient field");
				return;
			}
		}

		field.setAccessible(true);

		Object fieldObject = null;
		try {
			fieldObject = field.get(object);
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "Illegal Access", e);
			return;
		}
		if(fieldObject == null){
			logger.finest(indentString + "Skipping null field");
			return;
		}

		// The field's declared type decides the primitive branch; a boxed Integer field goes
		// through exploreObject instead.
		Class fieldClass = field.getType();
		if(fieldClass.isPrimitive()){
			logger.finest(indentString + "Field is primitive");
			String value = fieldObject.toString();
			visitor.onTerminalPrimitive(fieldObject, path + mFieldSelector + field.getName(), value, fieldClass.getSimpleName());
		} else {
			exploreObject(fieldObject, fieldClass, path + mFieldSelector + field.getName(), visitor, false, visitedStack);
		}
	}

	/**
	 * This is a recursion method for navigating an object based on a path.
	 * <ul>
	 *     <li> The path string is parsed </li>
	 *     <li> A field / array / collection / map cell is located  </li>
	 *     <li> The action performed on it is delegated out through the navigator object </li>
	 * </ul>
	 * 
	 * @param object
	 * @param declaredType
	 * @param path
	 * @param navigator
	 * @param isParent
	 */
	private static void navigateObject(Object object, Class declaredType, String path, IObjectNavigator navigator, boolean isParent) throws IllegalAccessException, ParseException{

		// An empty path means the previous step already named the target, or the whole path was
		// just the class name.
		if(path.isEmpty()){
			// apparently, nothing left to parse. terminate walking with the visitor
			navigator.onTerminalObject(object);
			return;
		} 

		// Example: for ".a[2]" the index is 2, pathElement is "a" and nextPath is "[2]".
		int nextControlCharIndex = getNextControlCharIndex(path);
		String nextPath = path.substring(nextControlCharIndex);
		// Characters 1 up to the next control char form the element name, decoded to undo
		// encodePath.
		String pathElement = PluginUtils.decodePath(path.substring(1,nextControlCharIndex));

		char leadingChar = path.charAt(0);

		if(leadingChar == cClassSelector){
			throw new UnsupportedOperationException(); // cClassSelector, 
		} else if(leadingChar == cParentSelector){
			throw new UnsupportedOperationException(); // cParentSelector, 
		} else if(leadingChar == mFieldSelector){

			boolean fieldFound = false;
			logger.finest("Navigating to field " + pathElement + ", declared type:" + declaredType);

			// Parent steps keep the superclass passed in, so the lookup does not jump back to the
			// runtime class.
			if(!isParent){
				// use the actual type of the object, to get some information regarding 
				// fields of subclasses (and not only those of the declared super class)
				declaredType = object.getClass();
			}

			Field[] fields = declaredType.getDeclaredFields();
			for(int i=0; i<fields.length; i++){
				Field field = fields[i];
				if(field.getName().equals(pathElement)){
					fieldFound = true;
					field.setAccessible(true);                    

					Object fieldObject = field.get(object);
					if(nextPath.length()==0){
						if(fieldObject == null){
							logger.warning("Retrieved field is null. Containing object:" + object);
						}
						// this is the last element in path, pass the field object to the visitor
						navigator.onTerminalField(object, field, fieldObject);
					} else {
						if(field.getType().isPrimitive()){
							throw new IllegalArgumentException("Bad object path specification: path continues after primitive field");
						}
						if (fieldObject == null){
							throw new IllegalArgumentException("Cannot get field value. Field " + pathElement + " is null");
						}
						// continue assessing the object graph 
						navigateObject(fieldObject, field.getType(), nextPath, navigator, false);
					}
				}
			}

			if(!fieldFound){
				if(mPathSpecLevel != cMinimalPathSpec){
					throw new IllegalArgumentException("Bad object path specification: reference to non-existent field '" + 
							pathElement + "'");
				} else {
					// check parents
					Class superclass = declaredType.getSuperclass();
					// Only under minimal paths is a missing field looked up up the superclass
					// chain, stopping before Object.
					if(superclass != null && !superclass.equals(Object.class)) {
						navigateObject(object, declaredType.getSuperclass(), path, navigator, true);
					} else {
						throw new IllegalArgumentException("Bad object path specification: reference to non-existent field '" + 
								pathElement + "'");
					}

				}
			}


		} else if(leadingChar == cArraySelector){
			// Sets are indexed in their iteration order, matching how exploreObject numbered them.
			if(object instanceof Set<?>){
				logger.fine("Conveting Set to Array");
				object = ((Set)object).toArray();
			}
			int arrayIndex = Integer.parseInt(pathElement);
			// Drops the closing bracket so the remaining path starts at the next selector.
			nextPath = nextPath.substring(1);
			Object element = null;
			try {
				element = Array.get(object, arrayIndex);
			} catch(ArrayIndexOutOfBoundsException e) {
				//convert to known exception type
				throw new IllegalArgumentException("Array does not have an " + arrayIndex + " element.", e);
			}

			if(nextPath.length() == 0){
				navigator.onTerminalArrayElement(object, arrayIndex, element);
			} else {
				if(isPrimitiveClass(element)){
					throw new IllegalArgumentException("Bad object path specification: path continues after primitive array element");
				}
				if (element == null){
					throw new IllegalArgumentException("Cannot get Array value. Item at index " + arrayIndex + " is null");
				}
				navigateObject(element, element.getClass(), nextPath, navigator, false);

			}

		} else if(leadingChar == cListSelector) {
			int listIndex = Integer.parseInt(pathElement);
			nextPath = nextPath.substring(1);
			List list = (List)object;

			// Only the upper bound is checked; a negative index reaches list.get and throws
			// IndexOutOfBoundsException.
			if(listIndex >= list.size()){
				throw new IllegalArgumentException("Bad object path specification: item " + listIndex + " not found. List size:" + list.size());
			}

			Object element = list.get(listIndex);

			if(nextPath.length() == 0){
				navigator.onTerminalListElement(list, listIndex, element);
			} else {
				if(isPrimitiveClass(element)){
					throw new IllegalArgumentException("Bad object path specification: path continues after primitive list element");
				}
				if (element == null){
					throw new IllegalArgumentException("Cannot get List value. Item at index " + listIndex + " is null");
				}
				navigateObject(element, element.getClass(), nextPath, navigator, false);
			}

		} else if(leadingChar == cMapSelector) {

			String key = pathElement;
			nextPath = nextPath.substring(1);
			Map map = (Map)object;

			// A missing key and a key mapped to null both give null.
			Object value = map.get(key);

			if(nextPath.length()==0){
				navigator.onTerminalMapValue(map, key, value);
			} else {
				if(isPrimitiveClass(value)){
					throw new IllegalArgumentException("Bad object path specification: path continues after primitive map value");
				}
				if (value == null){
					throw new IllegalArgumentException("Cannot get Map value. Key " + key + " contains a null object");
				}
				navigateObject(value, value.getClass(), nextPath, navigator, false);
			}

		}
	}





	private static int getNextControlCharIndex(String path){
		// Starts at 1 because char 0 is the selector of the current element; returns path.length()
		// when no later control char exists.
		int i=1; // assuming that char 0 is a control character
		while(i<path.length() && !isControlChar(path.charAt(i))){
			i++;
		}
		return i;
	}

	private static boolean isControlChar(char c){
		// Uses the current mFieldSelector, so under full paths '.' is ordinary text and ':' splits
		// fields.
		return (c == mFieldSelector ||
				c == cClassSelector ||
				c == cParentSelector ||
				c == cArraySelector ||
				c == cArrayCloser ||
				c == cListSelector ||
				c == cListCloser ||
				c == cMapSelector ||
				c == cMapCloser);
	}






	/**
	 * This is a facade method for getting an object value via navigation
	 * @param object
	 * @param path
	 * @return the addressed value
	 * @throws IllegalAccessException
	 * @throws ParseException
	 */
	public static Object getObjectValue(Object object, String path)  throws IllegalAccessException, ParseException {

		ObjectFieldGetter objectFieldGetter = new ObjectFieldGetter();
		navigateObject(object, path, objectFieldGetter);

		return objectFieldGetter.getField();
	}




	/**
	 * This is a facade method for setting an object value via navigation
	 *
	 * @param object
	 * @param path
	 * @param value
	 * @return the value reported by the field setter
	 * @throws IllegalAccessException
	 * @throws ParseException
	 */
	public static Object setObjectValue(Object object, String path, Object value)  throws IllegalAccessException, ParseException {

		try{

			ObjectFieldSetter objectFieldSetter = new ObjectFieldSetter(value);
			navigateObject(object, path, objectFieldSetter);
			return objectFieldSetter.getField();
		} catch(IllegalAccessException e) {
			String err = "Illegal Access while setting object value. path=" +path+ ", value=" +value;
			logger.log(Level.SEVERE, err, e);
			throw e;	
		} catch (RuntimeException e){
			String err = "Runtime Exception while setting object value. path=" +path+ ", value=" +value;
			logger.log(Level.SEVERE, err, e);
			throw new RuntimeException(err, e);
		}
	}


	private static boolean isPrimitiveClass(Object object){
		// Boxed numbers, Booleans and Characters are leaves; String and Date are handled
		// separately, and null is not primitive.
		return object instanceof Number ||
				object instanceof Boolean ||
				object instanceof Character ;
	}
	static {
		String str = System.getProperty("com.zentera.amf.max_depth");
		if(str != null) {
			try {
				maxDepth = Long.parseLong(str);
				logger.info("com.zentera.amf.max_depth is set. Using " + maxDepth);
			} catch(NumberFormatException nfe) {
				logger.log(Level.WARNING, "com.zentera.amf.max_depth cannot be parsed as a number. ignoring " + str, nfe);
				// An unparsable value falls back to 0, which means no depth limit.
				maxDepth = 0;
			}
		} else {
			maxDepth = 0;
		}
	}
}
