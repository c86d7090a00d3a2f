/*
 * Ids for findViewById in the layouts of both face screens; several views appear under two names.
 */
package resources;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * View ids of the FaceLivenessMatchingAuto and FaceLivenessMatchingHMS screens.
 * Each field reads the id that aapt generated in R.
 */
public final class ViewIdRes {
    /**
     * cameraView and camera_view, overlayLayout and overlay_layout, previewImage and
     * preview_image, and rootView and root_view each share one id, so either spelling finds the
     * same view.
     */
    public static final int cameraView = R.id.camera_view;
    public static final int camera_view = R.id.camera_view;
    /**
     * captureButton has no snake_case twin, and retry_button, message_text, sub_message_text and
     * status_icon have no camelCase twin.
     */
    public static final int captureButton = R.id.capture_button;
    public static final int iconImage = R.id.icon_image;
    public static final int instructionText = R.id.instruction_text;
    public static final int message_text = R.id.message_text;
    public static final int overlayLayout = R.id.overlay_layout;
    public static final int overlay_layout = R.id.overlay_layout;
    public static final int previewImage = R.id.preview_image;
    public static final int preview_image = R.id.preview_image;
    public static final int retry_button = R.id.retry_button;
    public static final int rootView = R.id.root_view;
    public static final int root_view = R.id.root_view;
    public static final int status_icon = R.id.status_icon;
    public static final int sub_message_text = R.id.sub_message_text;
    public static final int titleText = R.id.title_text;

    private ViewIdRes() {
    }
}
