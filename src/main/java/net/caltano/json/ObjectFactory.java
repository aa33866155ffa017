/*
 * Fills plain objects by reflection from URI query parameters or from a JSON object, matching each
 * key to the value of a JsonProperty annotation on the object's public methods. A matched method
 * is called with the value converted to its first parameter's type: String, boolean, int, float,
 * double or long. From JSON, any other type is built as a nested object through its no-argument
 * constructor and filled recursively. Each class's annotated methods are scanned once and cached
 * per factory. Conversion and invocation errors are logged and swallowed, so one bad value leaves
 * that property unset while the remaining keys are still processed.
 */
package net.caltano.json;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFactory {
	/**
	 * Filled lazily by scanAnnotatedMethods; an entry is stored even for classes with no annotated
	 * methods, so each class is scanned only once.
	 */
	private Map<Class<?>,Map<String,Method>> methodCache = new HashMap<Class<?>,Map<String,Method>>();
	private Context appContext = null;
	public ObjectFactory(){}
	public ObjectFactory(Context context){
        appContext = context.getApplicationContext();
    }
	private Map<String,Method> scanAnnotatedMethods(Class<?> clazz){
		Map<String,Method> methods = methodCache.get(clazz);
		if (methods==null) {
			methods = new LinkedHashMap<String,Method>();
			// getMethods returns public methods, inherited ones included, so non-public annotated
			// methods are not found. If two methods share an annotation value, the later one in
			// the array wins.
			Method[] allMethods = clazz.getMethods();
			for (int i = 0; i < allMethods.length; i++) {
				Method m = allMethods[i];
				if (m.isAnnotationPresent(JsonProperty.class)) {
					JsonProperty jsonProperty = m.getAnnotation(JsonProperty.class);
					methods.put(jsonProperty.value(), m);
				}
			}
			methodCache.put(clazz, methods);
		}
		return methods;
	}

	private void setFromString(Object obj,Method method,String value){
		try {
			// Only the first parameter type is checked. A type outside the six listed is skipped
			// silently here; unlike the JSON paths, no nested object is built.
			Class<?> pType = method.getParameterTypes()[0];
			if (String.class.equals(pType)){
				method.invoke(obj, value);
			}else if(boolean.class.equals(pType)){
				// Any text other than exactly "true" gives false, including "True" and "1".
				method.invoke(obj, "true".equals(value));
			}else if(int.class.equals(pType)){
				method.invoke(obj, Integer.parseInt(value));
			}else if(float.class.equals(pType)){
				method.invoke(obj, Float.parseFloat(value));
			}else if(double.class.equals(pType)){
				method.invoke(obj, Double.parseDouble(value));
			}else if(long.class.equals(pType)){
				method.invoke(obj, Long.parseLong(value));
			}
		} catch (Exception e) {
			Log.e("ObjectFactory", e.getMessage(), e);
		}
	}
	
	/**
	 * Called once per array element with the same method, so the method receives every element in
	 * turn; a plain setter ends up with the last one.
	 */
	private void setFromJsonArray(Object obj,Method method,JSONArray jsonArray,int startIndex){
		try {
			
			Class<?> pType = method.getParameterTypes()[0];
			Log.d("ObjectFactory", pType+":" +jsonArray.getString(startIndex));
			if (String.class.equals(pType)){
				method.invoke(obj, jsonArray.getString(startIndex));
			}else if(boolean.class.equals(pType)){
				method.invoke(obj, jsonArray.getBoolean(startIndex));
			}else if(int.class.equals(pType)){
				method.invoke(obj, jsonArray.getInt(startIndex));
			}else if(float.class.equals(pType)){
				// float is parsed from the element's string form, so both a JSON number and a
				// numeric string work.
				method.invoke(obj, Float.valueOf(jsonArray.getString(startIndex)));
			}else if(double.class.equals(pType)){
				method.invoke(obj, jsonArray.getDouble(startIndex));
			}else if(long.class.equals(pType)){
				method.invoke(obj, jsonArray.getLong(startIndex));
			}else{
				// Any other parameter type is treated as a nested object. It is built through its
				// no-argument constructor, even a private one, and filled from the element, which
				// must be a JSON object.
				Constructor<?> constructor = pType.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object o = constructor.newInstance();
				fillFromJson(jsonArray.getJSONObject(startIndex), o);
				method.invoke(obj, o);
			}
		} catch (Exception e) {
			Log.e("ObjectFactory", e.getMessage(), e);
		}
	}
	
	private void setFromJsonObject(Object obj,Method method,JSONObject jsonObj,String name){
		
		try {
			Log.d("ObjectFactory", name +":" +jsonObj.getString(name));
			Class<?> pType = method.getParameterTypes()[0];
			if (String.class.equals(pType)){
				method.invoke(obj, jsonObj.getString(name));
			}else if(boolean.class.equals(pType)){
				method.invoke(obj, jsonObj.getBoolean(name));
			}else if(int.class.equals(pType)){
				method.invoke(obj, jsonObj.getInt(name));
			}else if(float.class.equals(pType)){
				// As in the array path, float goes through the string form of the value.
				method.invoke(obj, Float.valueOf(jsonObj.getString(name)));
			}else if(double.class.equals(pType)){
				method.invoke(obj, jsonObj.getDouble(name));
			}else if(long.class.equals(pType)){
				method.invoke(obj, jsonObj.getLong(name));
			}else{
				Constructor<?> constructor = pType.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object o = constructor.newInstance();
				fillFromJson(jsonObj.getJSONObject(name), o);
				method.invoke(obj, o);
			}
		} catch (Exception e) {
			Log.e("ObjectFactory", e.getMessage(), e);
		}
	}
	
	/**
	 * Values always go through setFromString, so nested types cannot be set from a URI; names with
	 * no matching method are logged as warnings and skipped.
	 */
	public void fillFromUri(Uri uri,Object obj){
		try {
			String name=null;
			Map<String,Method>methods = scanAnnotatedMethods(obj.getClass());
			for (int i = 0; i < uri.getQueryParameterNames().size(); i++) {
				name = (String) uri.getQueryParameterNames().toArray()[i];
				Method method = methods.get(name);
				if (method!=null){
					// When a name repeats, getQueryParameter returns its first value.
					setFromString(obj,method, uri.getQueryParameter(name));
				}else{
					Log.w("ObjectFactory", name +":" +uri.getQueryParameter(name));
				}
			}
		} catch (Exception e) {
			Log.e("ObjectFactory", e.getMessage(), e);
		}
	}

	public void fillFromJson(JSONObject jsonObject,Object obj){

		try {
			Map<String,Method>methods = scanAnnotatedMethods(obj.getClass());
			for(Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();){
				String name = iterator.next();
				Method method = methods.get(name);
				if (method!=null){
					// An array value calls the method once per element; any other value, a nested
					// object included, goes to setFromJsonObject.
					if (jsonObject.get(name) instanceof JSONArray){
						JSONArray jsonArray = jsonObject.getJSONArray(name);
						for (int i = 0; i < jsonArray.length(); i++) {
							setFromJsonArray(obj,method, jsonArray,i);
						}
					}else{
						setFromJsonObject(obj, method, jsonObject, name);
					}
				}else{
					Log.w("ObjectFactory", name +":" +jsonObject.get(name));
				}
			}
		} catch (JSONException e) {
			Log.e("ObjectFactory", e.getMessage(), e);
		}
	}
}
