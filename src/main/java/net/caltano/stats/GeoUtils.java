package net.caltano.stats;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Where the device is, as far as the app may know.
 */
public class GeoUtils {
    /**
     * "latitude,longitude" of the last network location, or "" when there is none or the location
     * permission was not granted.
     */
    public static String getGeo(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
                return location.getLatitude() + "," + location.getLongitude();
        } catch (SecurityException e) {
            // The user did not grant the location permission.
        }
        return "";
    }

    /**
     * Country code of the device's locale, e.g. "CN".
     */
    public static String getRegion(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }
}
