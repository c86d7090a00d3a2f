/*
 * activity_face_liveness here reads activity_face_liveness_auto, while sdk.LayoutRes has a
 * constant of the same name for the activity_face_liveness layout, so importing the other
 * LayoutRes inflates a different screen.
 */
package resources;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Layouts of the FaceLivenessMatchingAuto and FaceLivenessMatchingHMS screens.
 * Each field reads the id that aapt generated in R.
 */
public final class LayoutRes {
    public static final int activity_face_liveness = R.layout.activity_face_liveness_auto;
    public static final int faceLivenessMatching = R.layout.activity_face_liveness_hms;

    private LayoutRes() {
    }
}
