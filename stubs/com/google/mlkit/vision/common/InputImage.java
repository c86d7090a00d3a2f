// Stand-in for Google's detector input image (outside code): the frame's pixels, turned upright by
// the given clockwise rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import facepixels.FacePixels;
import facepixels.UprightFrame;

public class InputImage extends UprightFrame {
    private InputImage(int[] pixels, int width, int height, int rotationDegrees) {
        // Degrees are divided by 90 without a check, so 45 acts as 0; ML Kit throws for anything
        // but 0, 90, 180 or 270.
        super(pixels, width, height, rotationDegrees / 90);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(FacePixels.fromBitmap(bitmap), bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    /**
     * Only NV21 (format 17) bytes are read.
     */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        // YV12 is refused here, though ML Kit's fromByteArray also reads it.
        if (format != 17) {
            throw new IllegalArgumentException("Unsupported image format " + format);
        }
        return new InputImage(FacePixels.fromNv21(data, width, height), width, height, rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(FacePixels.fromImage(image), image.getWidth(), image.getHeight(), rotationDegrees);
    }
}
