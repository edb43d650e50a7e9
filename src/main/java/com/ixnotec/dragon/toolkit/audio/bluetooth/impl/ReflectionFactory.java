package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Factory class for reflection of Android methods and fields.
 */
public class ReflectionFactory {
	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private ReflectionFactory() {
		// hide constructor
	}
	
	/**
	 * Creates a new instance of the class with the specified classname.
	 * @param classname the name of the class to instantiate
	 * @return an instance of the specified class, or null if it cannot be created
	 */
	public static Object newObject(String classname) {
		Object result = null;
		if (classname != null) {
			try {
				Class<?> clazz = Class.forName(classname);
				// Needs an accessible no-argument constructor; otherwise the exception is
				// swallowed and null is returned.
				result = clazz.newInstance();
			} catch (ClassNotFoundException cnfe) {
				handleException(cnfe);
			} catch (IllegalAccessException iae) {
				handleException(iae);
			} catch (InstantiationException ie) {
				handleException(ie);
			}
		}
		return result;
	}	
	
	/**
	 * Uses the specified constructor and initParams to create a new instance.
	 * @param construct the Constructor to use in creating the object
	 * @param initParams the parameters passed to the Constructor when creating the object
	 * @return an instance of the object specified by the constructor, or null if it cannot be created
	 */
	public static Object newObject(Constructor construct, Object... initParams) {
		Object result = null;
		if (construct != null) {
			try {		
				// Exceptions thrown by the constructor itself arrive wrapped as
				// InvocationTargetException and end up as a null result.
				result = construct.newInstance(initParams);
			} catch (IllegalAccessException iae) {
				handleException(iae);
			} catch (InstantiationException ie) {
				handleException(ie);
			} catch (InvocationTargetException ite) {
				handleException(ite);
			}
		}
		return result;
	}	
	
	/**
	 * Uses the parameterTypeNames to determine the parameter types, uses the classname to find the Java class and 
	 * calls getConstructor with the specified parameter types.
	 * @param className the name of the Class to get the constructor for
	 * @param parameterTypeNames the parameter types for the requested constructor
	 * @return the Constructor for the specified Class and parameter types, or null if it cannot be found
	 */
	public static Constructor getConstructorFromStrings(String className, String... parameterTypeNames) {
		Constructor result = null;
		// Every parameter type name is resolved before the class is looked up. An unresolvable
		// name leaves a null entry, so the lookup then fails and the method returns null. A null
		// array of names throws NullPointerException, since it is read before any null check.
		Class<?>[] parameterTypes = new Class[parameterTypeNames.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			parameterTypes[i] = getClassForName(parameterTypeNames[i]);
		}
		if (className != null) {
			try {
				Class<?> clazz = Class.forName(className);
				result = clazz.getConstructor(parameterTypes);
			} catch (ClassNotFoundException cnfe) {
				handleException(cnfe);
			} catch (IllegalArgumentException iare) {
				handleException(iare);
			} catch (NoSuchMethodException nsme) {
				handleException(nsme);
			}
		}
		return result;		
	}
	
	/**
	 * Uses the parameterTypeNames to determine the parameter types to find the method with the specified name
	 * that takes those parameters.
	 * @param className the name of the Class containing the Method
	 * @param methodName the name of the Method to get
	 * @param parameterTypeNames the names of the parameter Classes
	 * @return the Method with the specified name that takes the specified parameters, or null if it cannot be found.
	 */
	public static Method getMethodFromStrings(String className, String methodName, String... parameterTypeNames) {
		Method result = null;
		// Same resolution rule as getConstructorFromStrings: one unknown type name makes the whole
		// lookup return null.
		Class<?>[] parameterTypes = new Class[parameterTypeNames.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			parameterTypes[i] = getClassForName(parameterTypeNames[i]);
		}
		if ((className != null) && (methodName != null)) {
			try {
				Class<?> clazz = Class.forName(className);
				// getMethod finds only public methods, including inherited ones; non-public
				// methods return null.
				result = clazz.getMethod(methodName, parameterTypes);
			} catch (ClassNotFoundException cnfe) {
				handleException(cnfe);
			} catch (IllegalArgumentException iare) {
				handleException(iare);
			} catch (NoSuchMethodException nsme) {
				handleException(nsme);
			}
		}
		return result;
	}
	
	/**
	 * Uses the class specified to find the Method with the specified parameterTypes.
	 * @param className the name of the Class containing the Method
	 * @param methodName the name of the Method to find
	 * @param parameterTypes the parameter types of the Method
	 * @return the Method with the specified name<br>
	 * 		   or null if it cannot be found.
	 */
	public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
		Method result = null;
		if ((className != null) && (methodName != null)) {
			try {
				Class<?> clazz = Class.forName(className);
				result = clazz.getMethod(methodName, parameterTypes);
			} catch (ClassNotFoundException cnfe) {
				handleException(cnfe);
			} catch (IllegalArgumentException iare) {
				handleException(iare);
			} catch (NoSuchMethodException nsme) {
				handleException(nsme);
			}
		}
		return result;
	}
	
	/**
	 * Get the class for the specified name (may be the name of a class or a primitive).
	 * @param name the name of the Class to get
	 * @return the Class reference with the specified name.
	 */
	public static Class<?> getClassForName(String name) {
		Class<?> result;
		try {
			// Class.forName does not accept primitive names such as "int", so those fall through
			// to the primitive table. An unknown name returns null.
			result = Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			result = getPrimitiveClassForName(name);
			if (result == null) {
				handleException(cnfe);
			}
		}
		return result;
	}

	/**
	 * Get the primitive class for the specified name.
	 * @param name the name of the primitive type
	 * @return the primitive Class with the specified name, or null if it is not a primitive.
	 */
	private static Class<?> getPrimitiveClassForName(String name) {
		Class<?> result = null;
		// Covers all eight primitives plus void; any other name, including null, returns null.
		if ("int".equals(name)) {
			result = Integer.TYPE;
		} else if ("boolean".equals(name)) {
			result = Boolean.TYPE;
		} else if ("float".equals(name)) {
			result = Float.TYPE;
		} else if ("double".equals(name)) {
			result = Double.TYPE;
		} else if ("char".equals(name)) {
			result = Character.TYPE;
		} else if ("byte".equals(name)) {
			result = Byte.TYPE;
		} else if ("void".equals(name)) {
			result = Void.TYPE;
		} else if ("short".equals(name)) {
			result = Short.TYPE;
		} else if ("long".equals(name)) {
			result = Long.TYPE;
		}
		return result;
	}	
	
	/**
	 * Finds the Field with the specified fieldName for the specified className.
	 * @param className the name of the Class containing the field
	 * @param fieldName the name of the Field to get
	 * @return the Field with the specified name, or null if it cannot be found.
	 */
	public static Field getField(String className, String fieldName) {
		Field result = null;
		if ((className != null) && (fieldName != null)) {
			try {
				Class<?> clazz = Class.forName(className);
				// getField finds only public fields, including inherited ones.
				result = clazz.getField(fieldName);
			} catch (ClassNotFoundException cnfe) {
				handleException(cnfe);
			} catch (NoSuchFieldException nsfe) {
				handleException(nsfe);
			}
		}		
		return result;
	}
	
	/**
	 * Every lookup failure ends here and is dropped, so a null result is the only sign that the
	 * class or member is missing.
	 */
	private static void handleException(Exception e) {
		// Exceptions are ignored; callers get null instead.
	}
	
}
