// Stand-in for the ad SDK's PluginLoader (loads ad SDK classes by name); the real SDK is not
// served. Called members only: classes come from the app's own class path.
package com.plugin.loader;

import android.content.Context;
import android.util.Log;

public class PluginLoader {
    private static PluginLoader instance;

    public static PluginLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    public boolean isReady() {
        return true;
    }

    /** A new instance of the named class, or null when it cannot be made. */
    public Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e("PluginLoader", className, e);
            return null;
        }
    }
}
