package net.caltano.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed values kept in one SharedPreferences file. get returns each value with the type it was
 * put with: Integer, Long, Float, Double, Boolean, String or Set of String.
 */
public class SharedPrefsModel {
    /**
     * SharedPreferences has no double, so a double is kept as a String with this marker in front.
     * Double.toString reads back to exactly the same value.
     */
    private static final String DOUBLE_MARK = "double:";

    private final SharedPreferences prefs;

    /**
     * An empty name opens the app's default preferences.
     */
    public SharedPrefsModel(Context context, String name) {
        if (TextUtils.isEmpty(name))
            name = context.getPackageName() + "_preferences";
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a missing key.
     */
    public Object get(String key) {
        Object value = prefs.getAll().get(key);
        if (value instanceof String && ((String) value).startsWith(DOUBLE_MARK))
            return Double.valueOf(((String) value).substring(DOUBLE_MARK.length()));
        return value;
    }

    /**
     * Stores an Integer, Long, Float, Double, Boolean, String or Set of String. null removes the
     * key.
     */
    @SuppressWarnings("unchecked")
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit().remove(key);
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Double)
            editor.putString(key, DOUBLE_MARK + value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Set)
            editor.putStringSet(key, (Set<String>) value);
        editor.apply();
    }

    /**
     * Stores the value only when the key has none yet, so saved values survive a restart.
     */
    public void putIfAbsent(String key, Object value) {
        if (!prefs.contains(key))
            put(key, value);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * The key must hold a double.
     */
    public double getDouble(String key) {
        return (Double) get(key);
    }

    public void addToStringSet(String key, String value) {
        // The set SharedPreferences returns must not be changed, so a copy is stored.
        Set<String> set = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        set.add(value);
        put(key, set);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Removes every stored value.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Called after the stored values were changed from outside, e.g. by the server's settings.
     * Subclasses drop what they built from the old values; nothing is kept here.
     */
    public void reset() {
    }
}
