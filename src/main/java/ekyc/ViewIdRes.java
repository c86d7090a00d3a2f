/*
 * Ids to look up views in the inflated layouts; the private constructor keeps the class from being
 * instantiated.
 */
package ekyc;

/**
 * View ids of the PassportNFC screen and its instructions dialog.
 * Each field reads the id that aapt generated in R.
 */
public final class ViewIdRes {
    public static final int nfcPanel = R.id.nfc_panel;
    public static final int startButton = R.id.start_button;
    public static final int videoView = R.id.video_view;

    private ViewIdRes() {
    }
}
