/*
 * One layout id per screen, under names in mixed styles; the private constructor keeps the class
 * from being instantiated.
 */
package res;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Layouts of the MyKadOcr, PassportOcr and Hologram screens.
 * Each field reads the id that aapt generated in R.
 */
public final class LayoutRes {
    public static final int activityHologram = R.layout.activity_hologram;
    public static final int activity_mykad_ocr = R.layout.activity_mykad_ocr;
    public static final int activity_passport_ocr = R.layout.activity_passport_ocr;

    private LayoutRes() {
    }
}
