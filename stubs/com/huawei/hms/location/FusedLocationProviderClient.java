// Stand-in for Huawei's fused location client (outside code): the platform LocationManager's
// latest last-known fix over its providers.
package com.huawei.hms.location;

import android.content.Context;
import android.location.Location;

import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The last location, null when no provider has one. */
    public Task<Location> getLastLocation() {
        try {
            // The task is already finished when it is returned, whereas Huawei's task completes
            // later.
            return new Task<>(com.google.android.gms.location.FusedLocationProviderClient.lastKnown(context), null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }
}
