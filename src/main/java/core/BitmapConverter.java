/*
 * Converts camera frames to bitmaps by way of NV21. fromFrame chooses the path by the frame's data
 * type; fromImage repacks the three YUV_420_888 planes into one NV21 array with copyPlane, and
 * fromNv21 compresses that array to a JPEG and decodes it.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import com.otaliastudios.cameraview.frame.Frame;

/**
 * Turns camera frames into bitmaps: NV21 data goes through YuvImage to a JPEG (quality 100) and
 * is decoded back; YUV_420_888 images are first repacked as NV21. Rotation is left to the caller.
 */
public class BitmapConverter {

    /** Null when the frame does not hold NV21 bytes or an Image. */
    public Bitmap fromFrame(Frame frame) {
        // Image data is checked first; byte data is taken as NV21 at the frame's size.
        if (frame.getData() instanceof Image) {
            return fromImage((Image) frame.getData());
        }
        if (!(frame.getData() instanceof byte[])) {
            return null;
        }
        return fromNv21((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight());
    }

    public Bitmap fromImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Full-size luma plus interleaved half-size chroma: 640x480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];
        // Luma is copied densely, with output stride 1.
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // NV21 keeps V before U in each interleaved chroma pair.
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        // Each U lands one byte after its V, at stride 2, completing the pairs.
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        return fromNv21(nv21, width, height);
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute gets honour row padding and pixel stride, so packed and interleaved
                // planes read alike and the buffer's position does not move.
                out[offset + (row * width + col) * outStride] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
    }

    private static Bitmap fromNv21(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        // The JPEG round trip at quality 100 leaves the YUV to RGB conversion to BitmapFactory.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
