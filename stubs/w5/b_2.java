// Stand-in for Google's fused location client (outside code): the platform LocationManager's
// latest last-known fix over its providers.
package w5;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import tasks.Task;

public class b_2 {
    private final Context context;

    b_2(Context context) {
        this.context = context;
    }

    /** The last location, null when no provider has one. */
    public Task<Location> e() {
        try {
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
