// Stand-in for Google's vision input image (outside code): the upright picture a recognizer reads.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    /** NV21 bytes only, as on the phone's first camera interface. */
    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        // Only NV21 passes in this stub, though Firebase's fromByteArray also takes YV12.
        if (metadata.getFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("Unsupported image format " + metadata.getFormat());
        }
        return fromNv21(data, metadata.getWidth(), metadata.getHeight(), metadata.getRotation());
    }

    /** A YUV_420_888 image; rotation in quarter turns. */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        // The planes are read as YUV_420_888 with no format check, while Firebase also accepts
        // JPEG media images.
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = at(planes[0], x, y);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = at(planes[2], x / 2, y / 2);
                    nv21[uv + 1] = at(planes[1], x / 2, y / 2);
                }
            }
        }
        return fromNv21(nv21, width, height, rotation);
    }

    private static byte at(Image.Plane plane, int x, int y) {
        ByteBuffer buffer = plane.getBuffer();
        return buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
    }

    private static FirebaseVisionImage fromNv21(byte[] data, int width, int height, int rotation) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x & ~1);
                int c = (data[y * width + x] & 255) - 16;
                int v = (data[uv] & 255) - 128;
                int u = (data[uv + 1] & 255) - 128;
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                argb[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (rotation % 4 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation % 4 * 90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return new FirebaseVisionImage(bitmap);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
