/*
 * String ids of these screens, some under two names: convertingVideo and converting_video,
 * headLeft and head_left, and headRight and head_right each read the same id, so either spelling
 * shows the same text.
 */
package resources;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Strings of the FaceLivenessMatchingAuto and FaceLivenessMatchingHMS screens.
 * Each field reads the id that aapt generated in R.
 */
public final class StringRes {
    public static final int blinkAndSmilePrompt = R.string.blink_and_smile_prompt;
    public static final int convertingVideo = R.string.converting_video;
    public static final int converting_video = R.string.converting_video;
    public static final int defaultPrompt = R.string.default_prompt;
    /**
     * faceTooLarge and faceTooSmall are separate entries from face_too_close and face_too_far,
     * each with its own text.
     */
    public static final int faceTooLarge = R.string.face_too_large;
    public static final int faceTooSmall = R.string.face_too_small;
    public static final int face_too_close = R.string.face_too_close;
    public static final int face_too_far = R.string.face_too_far;
    public static final int fit_face_in_frame = R.string.fit_face_in_frame;
    /**
     * headUpward and headDownward read head_upward and head_downward, which are separate entries
     * from head_up and head_down, unlike the left and right pairs.
     */
    public static final int headDownward = R.string.head_downward;
    public static final int headLeft = R.string.head_left;
    public static final int headNotAligned = R.string.head_not_aligned;
    public static final int headRight = R.string.head_right;
    public static final int headUpward = R.string.head_upward;
    public static final int head_down = R.string.head_down;
    public static final int head_left = R.string.head_left;
    public static final int head_right = R.string.head_right;
    public static final int head_up = R.string.head_up;
    public static final int hold_still = R.string.hold_still;
    public static final int invalid_session = R.string.invalid_session;
    public static final int liveness_action = R.string.liveness_action;
    public static final int look_straight = R.string.look_straight;
    public static final int processing = R.string.processing;
    /**
     * recordingFinished and recording_done, like sessionError and invalid_session, are separate
     * entries with separate text.
     */
    public static final int recordingFinished = R.string.recording_finished;
    public static final int recording_done = R.string.recording_done;
    public static final int sessionError = R.string.session_error;
    public static final int smilePrompt = R.string.smile_prompt;
    public static final int uploading = R.string.uploading;

    private StringRes() {
    }
}
