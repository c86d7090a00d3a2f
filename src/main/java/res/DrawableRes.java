/*
 * Holds drawable ids as constants; the private constructor keeps the class from being
 * instantiated.
 */
package res;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Guide frames of the MyKadOcr and PassportOcr screens.
 * Each field reads the id that aapt generated in R.
 */
public final class DrawableRes {
    public static final int frame_id = R.drawable.frame_id;
    /**
     * The ID frame and both MyKad frames each have a _detected entry; frame_passport has no such
     * entry.
     */
    public static final int frame_id_detected = R.drawable.frame_id_detected;
    public static final int frame_mykad_back = R.drawable.frame_mykad_back;
    public static final int frame_mykad_back_detected = R.drawable.frame_mykad_back_detected;
    public static final int frame_mykad_front = R.drawable.frame_mykad_front;
    public static final int frame_mykad_front_detected = R.drawable.frame_mykad_front_detected;
    public static final int frame_passport = R.drawable.frame_passport;

    private DrawableRes() {
    }
}
