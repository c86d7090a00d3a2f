/*
 * Has the same constant name as resources.LayoutRes but a different layout, so the import decides
 * which screen is inflated.
 */
package sdk;

/**
 * Layout of the FaceLiveness screen.
 * Each field reads the id that aapt generated in R.
 */
public final class LayoutRes {
    public static final int activity_face_liveness = R.layout.activity_face_liveness;

    private LayoutRes() {
    }
}
