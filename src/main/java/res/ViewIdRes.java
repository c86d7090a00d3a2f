/*
 * Constants to pass to findViewById; the private constructor keeps the class from being
 * instantiated.
 */
package res;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * View ids of the MyKadOcr, PassportOcr and Hologram screens.
 * Each field reads the id that aapt generated in R.
 */
public final class ViewIdRes {
    /**
     * cameraView and camera_view hold the same id, so either name finds the same view; every other
     * constant here has its own id.
     */
    public static final int cameraView = R.id.camera_view;
    public static final int camera_view = R.id.camera_view;
    public static final int capture_button = R.id.capture_button;
    public static final int closeButton = R.id.close_button;
    public static final int container = R.id.container;
    public static final int controlPanel = R.id.control_panel;
    public static final int countdownText = R.id.countdown_text;
    public static final int frame_image = R.id.frame_image;
    public static final int hibiscusLabel = R.id.hibiscus_label;
    public static final int lineLabel = R.id.line_label;
    public static final int mapLabel = R.id.map_label;
    public static final int recordButton = R.id.record_button;
    public static final int root = R.id.root;
    public static final int status_text = R.id.status_text;

    private ViewIdRes() {
    }
}
