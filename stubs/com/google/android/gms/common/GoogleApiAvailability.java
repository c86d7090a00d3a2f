// Stand-in for Google Play services' availability check (outside code). Which services the device
// has comes from the system property ekyc.services: gms (default), hms, both or none.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Google's codes: 0 success, 1 service missing. */
    public int isGooglePlayServicesAvailable(Context context) {
        String services = System.getProperty("ekyc.services", "gms");
        // The context is ignored and only 0 or 1 comes back, never Google's other codes such as 2
        // for a needed update.
        return services.equals("gms") || services.equals("both") ? 0 : 1;
    }
}
