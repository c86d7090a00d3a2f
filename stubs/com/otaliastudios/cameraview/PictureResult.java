// Stand-in for the camera library's picture result (outside code): the JPEG the camera took.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PictureResult {
    private final byte[] data;
    private final int rotation;

    PictureResult(byte[] data, int rotation) {
        this.data = data;
        this.rotation = rotation;
    }

    /** Clockwise degrees that turn the JPEG upright; the stand-in's pictures are upright (0). */
    public int getRotation() {
        return rotation;
    }

    /** Decodes the JPEG and hands the bitmap (null if it cannot be decoded) to the main thread. */
    public void toBitmap(BitmapCallback callback) {
        Bitmap bitmap;
        // Decoded here on the calling thread, with only the callback posted; the library decodes
        // on a worker thread.
        try {
            bitmap = CameraView.toBitmap(javax.imageio.ImageIO.read(new ByteArrayInputStream(data)));
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        Bitmap result = bitmap;
        new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(result));
    }
}
