package app.face;

/**
 * Holds the face resource id.
 */
public final class FaceResourceIds {
    /**
     * Assigned in a static block, so it is not a compile-time constant.
     */
    public static final int FACE_RESOURCE_ID;

    static {
        FACE_RESOURCE_ID = 2131820559;
    }

    private FaceResourceIds() {
    }
}
