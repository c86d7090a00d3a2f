// Stand-in for Google's fused location client (outside code): the platform LocationManager's
// latest last-known fix over its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The last location, null when no provider has one. */
    public Task<Location> getLastLocation() {
        try {
            // The task is already finished when it is returned, whereas Google's task completes
            // later.
            return new Task<>(lastKnown(context), null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    /** Also Huawei's fused client's source. */
    public static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        return latest;
    }
}
