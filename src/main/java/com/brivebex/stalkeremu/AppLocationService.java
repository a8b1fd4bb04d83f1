package com.brivebex.stalkeremu;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, without asking for permissions.
 */
public class AppLocationService {
    private final LocationManager locationManager;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location of any enabled provider, or null when there is none. */
    public Location getLocation() {
        // Providers are tried in the order getProviders returns them. The first one with a cached
        // fix wins, and no fresh fix is requested.
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null)
                    return location;
            }
        } catch (SecurityException e) {
            // Without the location permission the lookup throws SecurityException. It is logged,
            // and null is returned.
            e.printStackTrace();
        }
        return null;
    }
}
