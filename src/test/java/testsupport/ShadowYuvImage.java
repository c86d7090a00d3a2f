/*
 * Replaces YuvImage.compressToJpeg. It reads the NV21 layout: a full-size Y plane of width*height
 * bytes, followed by interleaved V,U pairs at half resolution in both directions. Each pixel
 * inside rect is converted to RGB with the limited-range YUV coefficients. The resulting ARGB
 * bitmap is then compressed to JPEG.
 */
package testsupport;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's native JPEG encoder behind YuvImage, which Robolectric lacks: converts
 * the NV21 pixels inside the rectangle to colours and compresses them with Bitmap's JPEG encoder.
 * Registered for every test in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * Robolectric injects the real YuvImage here, so its data and size are readable.
     */
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Limited-range luma starts at 16; subtracting it makes black 0.
                int luma = (yuv[y * width + x] & 0xff) - 16;
                // One V,U pair covers a 2x2 block. For example, at width 4 and height 2, pixel
                // (3,1) reads V at 8 + 0 + 1*2 = 10 and U at 11.
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(1.164f * luma + 1.596f * v);
                int g = clamp(1.164f * luma - 0.813f * v - 0.391f * u);
                int b = clamp(1.164f * luma + 2.018f * u);
                // The alpha is forced to opaque; the channels are packed as ARGB.
                pixels[(y - rect.top) * rect.width() + (x - rect.left)] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds and keeps the result within 0..255. For example, luma 239 with v 127 gives about 481
     * red, stored as 255.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
