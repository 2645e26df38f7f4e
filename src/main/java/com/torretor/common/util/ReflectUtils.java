/*
 * Wraps Java reflection lookups and calls so that failures are logged and returned as null or
 * false rather than thrown. Lookups find members declared on the given class itself, not inherited
 * ones, and make them accessible; the get, set and invoke helpers build on those lookups. A main
 * method prints each declared field of the nested Test class as a quick demonstration.
 */
package com.torretor.common.util;

import com.torretor.common.util.log.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
	private static final String TAG = "ReflectUtils";
	public static Field getClassField(String className, String fieldName) {
		Field field = null;
		
		try {
			Class lClass = Class.forName(className);
			field = getClassField(lClass, fieldName);
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return field;
	}
	
	public static Field getClassField(Class lClass, String fieldName) {
		Field field = null;
		
		try {
			field = lClass.getDeclaredField(fieldName);
			field.setAccessible(true);
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return field;
	}
	
	public static Object getFieldValue(Class lClass, String fieldName, Object target) {
		Object value = null;
		
		try {
			Field field = getClassField(lClass, fieldName);
			// If the lookup failed, field is null and the exception this raises is caught here, so
			// a missing field and a stored null both return null.
			value = field.get(target);
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return value;
	}
	
	public static boolean setFieldValue(Class lClass, String fieldName, Object target, Object value) {
		try {
			Field field = getClassField(lClass, fieldName);
			field.set(target, value);
			return true;
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return false;
	}
	
	public static Method getMethod(Class lClass, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		
		try {
			method = lClass.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return method;
	}
	
	public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		
		try {
			Class lClass = Class.forName(className);
			method = getMethod(lClass, methodName, parameterTypes);
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return method;
	}
	
	public static Object invokeMethod(Class lClass, String methodName, Object target, Object... arguments) {
		Object result = null;
		
		try {
			// Arguments that are Class objects are taken as parameter types and all others as call
			// values, each kept in order; e.g. (String.class, "x") looks up m(String) and passes
			// "x". Each staging array holds ten entries, so more than ten of either kind throws
			// and is logged.
			Class[] typeArray = new Class[10];
			Object[] argumentArray = new Object[10];
			int typeIndex = 0;
			int argumentIndex = 0;
			for (Object object: arguments) {
				if (object instanceof Class) {
					typeArray[typeIndex++] = (Class) object;
				} else {
					argumentArray[argumentIndex++] = object;
				}
			}
			
			Class[] types = new Class[typeIndex];
			for (int i = 0; i < typeIndex; i ++) {
				types[i] = typeArray[i];
			}
			
			Object[] args = new Object[argumentIndex];
			for (int i = 0; i < argumentIndex; i ++) {
				args[i] = argumentArray[i];
			}
			
			Method method = getMethod(lClass, methodName, types);
			// Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException,
			// which is logged and yields null.
			result = method.invoke(target, args);
		} catch (Exception e) {
			LogUtils.d(TAG, "e = " + e);
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		Test test = new Test((short) 1, 2, "est", "my name");
		try {
		for (Field field : Test.class.getDeclaredFields()) {
			field.setAccessible(true);
			System.out.println("name = " + field.getName() + "; class = " + field.getDeclaringClass());
			System.out.println("value = " + field.get(test) + "; type = " + field.getType());
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sample class with private fields of several types, used only by main.
	 */
	static class Test {
		private short id;
		private int number;
		private String name;
		private String desc;
		
		public Test(short id, int number, String name, String desc) {
			this.id = id;
			this.number = number;
			this.name = name;
			this.desc = desc;
		}
	}
}
