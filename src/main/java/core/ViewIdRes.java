/*
 * Exposes the Ekyc screen's view id as a constant; the private constructor blocks instances.
 */
package core;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * View ids of the Ekyc flow screen.
 * Each field reads the id that aapt generated in R.
 */
public final class ViewIdRes {
    public static final int ekyc_view = R.id.ekyc_view;

    private ViewIdRes() {
    }
}
