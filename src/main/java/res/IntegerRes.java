/*
 * The constant is the id of an integer resource, not the integer itself; read the number through
 * Resources.getInteger.
 */
package res;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Integers of the MyKadOcr screen.
 * Each field reads the id that aapt generated in R.
 */
public final class IntegerRes {
    public static final int detection_frame_count = R.integer.detection_frame_count;

    private IntegerRes() {
    }
}
