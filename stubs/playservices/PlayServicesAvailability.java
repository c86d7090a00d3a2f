// Stand-in for Google Play services' availability check (outside code). Which services the device
// has comes from the system property ekyc.services: gms (default), hms, both or none.
package playservices;

import android.content.Context;

public class PlayServicesAvailability {
    private static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

    public static PlayServicesAvailability getInstance() {
        return INSTANCE;
    }

    /** Google's codes: 0 success, 1 service missing. */
    public int checkAvailability(Context context) {
        String services = System.getProperty("ekyc.services", "gms");
        return services.equals("gms") || services.equals("both") ? 0 : 1;
    }
}
