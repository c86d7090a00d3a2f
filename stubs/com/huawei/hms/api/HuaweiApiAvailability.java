// Stand-in for Huawei Mobile Services' availability check (outside code). Which services the
// device has comes from the system property ekyc.services: gms (default), hms, both or none.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        String services = System.getProperty("ekyc.services", "gms");
        // The context is ignored and only SUCCESS or SERVICE_MISSING comes back, never Huawei's
        // other codes, such as the one for a needed update.
        return services.equals("hms") || services.equals("both") ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
