// Stand-in for Google's detector input image (outside code): the frame's pixels, turned upright by
// the given clockwise rotation.
package input;

import android.graphics.Bitmap;
import android.media.Image;

import facepixels.FacePixels;

public class DetectionImage {
    private final int[] pixels;
    private final int width;
    private final int height;

    private DetectionImage(int[] pixels, int width, int height, int rotationDegrees) {
        int quadrants = rotationDegrees / 90;
        this.pixels = FacePixels.upright(pixels, width, height, quadrants);
        this.width = quadrants % 2 == 0 ? width : height;
        this.height = quadrants % 2 == 0 ? height : width;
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

    /**
     * Upright width and height.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Upright ARGB pixels, row by row.
     */
    public int[] getPixels() {
        return pixels;
    }
}
