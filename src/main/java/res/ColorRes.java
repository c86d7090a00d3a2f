/*
 * Exposes one colour id, not a colour value; resolve it through a context's Resources.
 */
package res;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Colours of the Hologram screen.
 * Each field reads the id that aapt generated in R.
 */
public final class ColorRes {
    public static final int highlight = R.color.highlight;

    private ColorRes() {
    }
}
