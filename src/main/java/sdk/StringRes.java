/*
 * String ids for this screen, resolved with getString when shown.
 */
package sdk;

/**
 * Strings of the FaceLiveness screen.
 * Each field reads the id that aapt generated in R.
 */
public final class StringRes {
    public static final int face_not_detected = R.string.face_not_detected;
    /**
     * face_too_close and face_too_far are separate entries from face_too_large and face_too_small.
     */
    public static final int face_too_close = R.string.face_too_close;
    public static final int face_too_far = R.string.face_too_far;
    public static final int face_too_large = R.string.face_too_large;
    public static final int face_too_small = R.string.face_too_small;
    /**
     * The four face_turned entries cover down, left, right and up, one string each.
     */
    public static final int face_turned_down = R.string.face_turned_down;
    public static final int face_turned_left = R.string.face_turned_left;
    public static final int face_turned_right = R.string.face_turned_right;
    public static final int face_turned_up = R.string.face_turned_up;
    public static final int hold_still = R.string.hold_still;
    public static final int place_face_in_frame = R.string.place_face_in_frame;
    /**
     * processing_video and uploading_video are separate texts, as are smile_and_blink_prompt and
     * smile_prompt.
     */
    public static final int processing_video = R.string.processing_video;
    public static final int sdk_not_initialized = R.string.sdk_not_initialized;
    public static final int smile_and_blink_prompt = R.string.smile_and_blink_prompt;
    public static final int smile_prompt = R.string.smile_prompt;
    public static final int uploading_video = R.string.uploading_video;

    private StringRes() {
    }
}
