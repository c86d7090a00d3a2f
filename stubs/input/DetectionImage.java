// Stand-in for Google's detector input image (outside code): the frame's pixels, turned upright by
// the given clockwise rotation.
package input;

import android.graphics.Bitmap;
import android.media.Image;

import facepixels.FacePixels;
import facepixels.UprightFrame;

public class DetectionImage extends UprightFrame {
    private DetectionImage(int[] pixels, int width, int height, int rotationDegrees) {
        super(pixels, width, height, rotationDegrees / 90);
    }

    public static DetectionImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new DetectionImage(FacePixels.fromBitmap(bitmap), bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    /**
     * Only NV21 (format 17) bytes are read.
     */
    public static DetectionImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        if (format != 17) {
            throw new IllegalArgumentException("Unsupported image format " + format);
        }
        return new DetectionImage(FacePixels.fromNv21(data, width, height), width, height, rotationDegrees);
    }

    public static DetectionImage fromMediaImage(Image image, int rotationDegrees) {
        return new DetectionImage(FacePixels.fromImage(image), image.getWidth(), image.getHeight(), rotationDegrees);
    }
}
