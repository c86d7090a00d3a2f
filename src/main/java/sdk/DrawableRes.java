/*
 * Two frame drawable ids kept as constants; the private constructor keeps the class from being
 * instantiated.
 */
package sdk;

/**
 * Face frame icons of the FaceLiveness screen.
 * Each field reads the id that aapt generated in R.
 */
public final class DrawableRes {
    public static final int face_frame_active = R.drawable.face_frame_active;
    public static final int face_frame_idle = R.drawable.face_frame_idle;

    private DrawableRes() {
    }
}
