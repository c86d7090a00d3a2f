/*
 * Exposes the Ekyc screen's layout id as a constant; the private constructor blocks instances.
 */
package core;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Layout of the Ekyc flow screen.
 * Each field reads the id that aapt generated in R.
 */
public final class LayoutRes {
    public static final int activity_ekyc = R.layout.activity_ekyc;

    private LayoutRes() {
    }
}
