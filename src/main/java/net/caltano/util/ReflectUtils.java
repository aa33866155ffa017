/*
 * Calls methods and reads or writes fields by name through reflection, searching the class first
 * and then each superclass, so private and inherited members can be reached. Method lookup takes
 * its parameter types from the runtime classes of the arguments. Errors are logged, and they yield
 * null or no change instead of an exception.
 */
package net.caltano.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
	
	public static Object callStatic(Class<?> clazz,String name,Object ... args) {
		// obj is null, so the target must be a static method of clazz or of one of its
		// superclasses.
		return invokeWithClass(null, clazz, name, args);
	}
	
	private static Object invokeWithClass(Object obj, Class<?> clazz, String methodName, Object... args) {
		Object retVal = null;
		try {
			// A null varargs array, as from callStatic(c, name, (Object[]) null), is treated as no
			// arguments.
			if(args==null) args = new Object[0];
			Class<?> argTypes[] = new Class<?>[args.length];
	
			for (int i = 0; i < args.length; i++) {
				// Types come from runtime classes, so a null argument throws here and the call
				// returns null.
				argTypes[i] = args[i].getClass();
				// Boxed Integer, Long, Boolean and Float are looked up as primitives, so a method
				// declared with Integer itself is not found. Double, Short and other boxed types
				// keep their boxed class.
				if (Integer.class.equals(argTypes[i])) {
					argTypes[i] = int.class;
				} else if (Long.class.equals(argTypes[i])) {
					argTypes[i] = long.class;
				} else if (Boolean.class.equals(argTypes[i])) {
					argTypes[i] = boolean.class;
				} else if (Float.class.equals(argTypes[i])) {
					argTypes[i] = float.class;
				} else if (args[i] instanceof Context) {
                    argTypes[i] = Context.class;
                }
			}
			// If no class in the chain declares the method, findMethod returns null, and the
			// resulting exception is caught and logged.
			retVal = findMethod(clazz, methodName, argTypes).invoke(obj, args);
		} catch (Exception e) {
			Log.e(ReflectUtils.class.getSimpleName(), e.getMessage(), e);
		}
		return retVal;
	}
	
	public static Object getField(Object obj, String fieldName) {
		Object retVal = null;
		if (obj == null)
			return retVal;
		Class<?> classType = obj.getClass();
		// Passing a Class reads a static field of that class, because field.get ignores the object
		// for static fields.
		if (obj instanceof Class) {
			classType = (Class<?>) obj;
		}
		Field field = findField(classType, fieldName);

		if (field != null) {
			try {
				retVal = field.get(obj);
			} catch (Exception e) {
				Log.e("ReflectUtils", e.getMessage(), e);
			}
		}
		return retVal;
	}
	
	public static Object invoke(Object obj, String methodName, Object... args) {
		Object retVal = null;
		if (obj != null) {
			Class<?> classType = obj.getClass();
			retVal = invokeWithClass(obj, classType, methodName, args);
		}
		return retVal;
	}
	
	private static Field findField(Class<?> clazz, String name) {
		Field field = null;
		try {
			field = clazz.getDeclaredField(name);
			field.setAccessible(true);
		} catch (Exception e) {
			// Recurses up the superclass chain; a miss that reaches Object returns null.
			if (!clazz.equals(Object.class)) {
				field = findField(clazz.getSuperclass(), name);
			}
		}
		return field;
	}
	
	private static Method findMethod(Class<?> classType, String methodName,
			Class<?>[] argTypes) {
		Method method = null;
		try {
			// getDeclaredMethod needs exact parameter types. Each miss is logged before the
			// superclass is tried.
			method = classType.getDeclaredMethod(methodName, argTypes);
			method.setAccessible(true);
		} catch (Exception e) {
			Log.e(ReflectUtils.class.getSimpleName(), e.toString());
			if (!classType.equals(Object.class)) {
				method = findMethod(classType.getSuperclass(), methodName,
						argTypes);
			}
		}
		return method;
	}
	
	public static void setField(Object obj, String fieldName, Object val) {
		if (obj == null)
			return;
		// Unlike getField, a Class argument gets no special handling here.
		Class<?> classType = obj.getClass();
		Field field = findField(classType, fieldName);
		if (field != null) {
			try {
				field.set(obj, val);
			} catch (Exception e) {
				Log.e("ReflectUtils", e.getMessage(), e);
			}
		}
	}
	
	public static Object getEnclosingField(Object obj, String fieldName) {
		Object retVal = null;
		if (obj != null) {
			try {
				// For an inner-class instance, this reads a field of the enclosing class through
				// the synthetic this$0 reference to the outer instance. A top-level object has no
				// enclosing class, so the call fails and null is returned.
				Class<?> enclosingClass = obj.getClass()
						.getEnclosingClass();
				Field field = enclosingClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				retVal = field.get(getField(obj, "this$0"));
				return retVal;
			} catch (Exception e) {
				Log.e("ReflectUtils", e.getMessage(), e);
			}
		}

		return retVal;
	}
}
