/*
 * Carries a frame either as a bitmap or as a byte array with explicit dimensions; each constructor
 * fills one source and leaves the other null. All fields are public and mutable, so frameId,
 * rotation, quadrant and timestamp are set after construction and start at zero, while format
 * starts at the NV21 value.
 */
package detection;

import android.graphics.Bitmap;

/**
 * One frame for FaceExecutor: a bitmap, or raw bytes (NV21 unless format says otherwise) with
 * their size.
 */
public class FrameInput {
    public Bitmap bitmap;
    public byte[] bytes;
    public int width;
    public int height;
    public int format = 17;
    public int frameId;
    public int rotation;
    public int quadrant;
    public long timestamp;

    /**
     * Reads the size from the bitmap itself, so a null bitmap fails here with a
     * NullPointerException.
     */
    public FrameInput(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public FrameInput(byte[] bytes, int width, int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int getFrameId() {
        return frameId;
    }

    public int getRotation() {
        return rotation;
    }

    public int getQuadrant() {
        return quadrant;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
