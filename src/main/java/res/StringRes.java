/*
 * Holds string ids rather than text; each is resolved with getString when shown, so the text
 * follows the device's locale.
 */
package res;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Strings of the MyKadOcr, PassportOcr and Hologram screens.
 * Each field reads the id that aapt generated in R.
 */
public final class StringRes {
    public static final int countdownFormat = R.string.countdown_format;
    public static final int id_detected = R.string.id_detected;
    public static final int processing_back = R.string.processing_back;
    public static final int processing_front = R.string.processing_front;
    public static final int processing_passport = R.string.processing_passport;
    /**
     * scan_front_of and scan_back_of are separate entries from scan_mykad_front and
     * scan_mykad_back, so changing the text of one pair leaves the other pair as it is.
     */
    public static final int scan_back_of = R.string.scan_back_of;
    public static final int scan_front_of = R.string.scan_front_of;
    public static final int scan_mykad_back = R.string.scan_mykad_back;
    public static final int scan_mykad_front = R.string.scan_mykad_front;
    public static final int scan_passport = R.string.scan_passport;
    public static final int sdk_not_ready = R.string.sdk_not_ready;

    private StringRes() {
    }
}
