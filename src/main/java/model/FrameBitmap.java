/*
 * Both fields are final, so the pairing never changes, though the bitmap's pixels still can.
 */
package model;

import android.graphics.Bitmap;

/**
 * A camera frame kept for video encoding: its bitmap and its rotation to the user in degrees.
 */
public class FrameBitmap {
    public final Bitmap bitmap;
    public final int rotation;

    public FrameBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }
}
