/*
 * Nine view ids with one name each, for findViewById in this screen's layout; the private
 * constructor keeps the class from being instantiated.
 */
package sdk;

/**
 * View ids of the FaceLiveness screen.
 * Each field reads the id that aapt generated in R.
 */
public final class ViewIdRes {
    public static final int action_button = R.id.action_button;
    public static final int camera_view = R.id.camera_view;
    public static final int content_view = R.id.content_view;
    public static final int feedback_image = R.id.feedback_image;
    public static final int hint_text = R.id.hint_text;
    public static final int overlay_layout = R.id.overlay_layout;
    public static final int preview_image = R.id.preview_image;
    public static final int status_text = R.id.status_text;
    public static final int subtitle_text = R.id.subtitle_text;

    private ViewIdRes() {
    }
}
