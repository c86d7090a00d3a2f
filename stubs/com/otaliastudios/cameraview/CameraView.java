// Stand-in for the camera library's CameraView (outside code): a phone camera that "sees" an image
// file. Settings (read at use): ekyc.camera.image = the image it sees (default: the face photo for
// the front camera, the ID front for the back one, in stubs/camera/); ekyc.camera.video = a video
// file a recording returns (default: none, the recording is the frames it saw, as Motion JPEG).
// Everything happens on the main looper, as posts: while open (until its owner finishes), an
// NV21 frame of the image goes to the frame processors every FRAME_MS, so a test advances the main
// looper's clock to get frames; a processor that throws is logged, as the library does. As a
// phone's sensor gives them, frames are landscape: the image turned 90 degrees anticlockwise, with
// rotationToUser 90 (the clockwise turn that makes it upright). takePicture gives onPictureTaken
// with the upright image as JPEG; takeVideo gives onVideoRecordingStart, then
// on stopVideo, close or at the duration onVideoRecordingEnd and onVideoTaken. An image or video that
// cannot be read gives onCameraError.
package com.otaliastudios.cameraview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.size.SizeSelector;
import core.VideoEncoder;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import model.FrameBitmap;

public class CameraView extends FrameLayout {
    /** 20 frames per second, the rate core.VideoEncoder writes. */
    public static final int FRAME_MS = 50;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<FrameProcessor> processors = new CopyOnWriteArrayList<>();
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable frameTick = this::deliverFrame;
    private final Runnable videoLimit = this::stopVideo;
    private Activity owner;
    private Facing facing = Facing.BACK;
    private boolean open;
    private File videoFile;
    private long videoStart;

    private String seenPath;
    private long seenModified;
    private BufferedImage seen;
    private byte[] seenNv21;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The camera stops once its owner finishes. */
    public void setLifecycleOwner(Activity owner) {
        // Only stored: nothing here opens the camera, and the owner is only checked for
        // isFinishing when a frame is due; the library instead watches the owner's lifecycle,
        // opening on resume, closing on pause and destroying on destroy.
        this.owner = owner;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setFlash(Flash flash) {
        // No flash: the image file is lit as it is.
    }

    public void setPictureSize(SizeSelector selector) {
        // Pictures keep the size of the image the camera sees.
    }

    public void setFrameProcessingFormat(int format) {
        // Frames are always NV21 byte arrays, as the phone's first camera interface gives them.
    }

    public void setMode(Mode mode) {
        // Pictures and videos are both taken in either mode.
    }

    public void addFrameProcessor(FrameProcessor processor) {
        if (processor != null) {
            processors.add(processor);
        }
    }

    public void clearFrameProcessors() {
        processors.clear();
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void open() {
        if (!open) {
            open = true;
            main.post(frameTick);
        }
    }

    /** Closing ends a recording, as on the phone. */
    public void close() {
        open = false;
        main.removeCallbacks(frameTick);
        stopVideo();
    }

    /** Drops a recording and every pending call. */
    public void destroy() {
        videoFile = null;
        close();
        main.removeCallbacksAndMessages(null);
        processors.clear();
        listeners.clear();
    }

    public void takePicture() {
        if (!open) {
            return;
        }
        main.post(() -> {
            try {
                load();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(seen, "jpg", jpeg);
                PictureResult result = new PictureResult(jpeg.toByteArray(), 0);
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(result);
                }
            } catch (IOException e) {
                fail("Picture failed", e);
            }
        });
    }

    /** A picture of the preview: the same image here. */
    public void takePictureSnapshot() {
        takePicture();
    }

    public void takeVideo(File file) {
        takeVideo(file, 0);
    }

    /** Records into file until stopVideo, or for durationMillis when that is above 0. */
    public void takeVideo(File file, int durationMillis) {
        if (videoFile != null) {
            return;
        }
        videoFile = file;
        videoStart = SystemClock.uptimeMillis();
        main.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onVideoRecordingStart();
            }
        });
        if (durationMillis > 0) {
            main.postDelayed(videoLimit, durationMillis);
        }
    }

    public boolean isTakingVideo() {
        return videoFile != null;
    }

    public void stopVideo() {
        if (videoFile == null) {
            return;
        }
        main.removeCallbacks(videoLimit);
        File file = videoFile;
        int frames = (int) Math.max(1, (SystemClock.uptimeMillis() - videoStart) / FRAME_MS);
        videoFile = null;
        main.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onVideoRecordingEnd();
            }
            try {
                writeVideo(file, frames);
                VideoResult result = new VideoResult(file, false);
                for (CameraListener listener : listeners) {
                    listener.onVideoTaken(result);
                }
            } catch (IOException e) {
                fail("Video recording failed", e);
            }
        });
    }

    private void writeVideo(File file, int frames) throws IOException {
        String video = System.getProperty("ekyc.camera.video");
        if (video != null) {
            Files.copy(new File(video).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        load();
        Bitmap bitmap = toBitmap(seen);
        List<FrameBitmap> list = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            list.add(new FrameBitmap(bitmap, 0));
        }
        String[] outcome = new String[1];
        new VideoEncoder().encode(list, file.getPath(), result -> outcome[0] = result);
        if (!"success".equals(outcome[0])) {
            throw new IOException(outcome[0]);
        }
    }

    private void deliverFrame() {
        if (!open) {
            return;
        }
        if (owner != null && owner.isFinishing()) {
            close();
            return;
        }
        try {
            load();
        } catch (IOException e) {
            close();
            fail("Camera could not open", e);
            return;
        }
        // Each frame gets fresh bytes that stay valid after process returns, whereas the library
        // reuses its frame buffers, so a processor there must freeze a frame to keep it.
        Frame frame = new Frame(seenNv21.clone(), new Size(seen.getHeight(), seen.getWidth()), 90);
        // Processors run here on the main thread, unlike the library, which calls them on a
        // background thread.
        for (FrameProcessor processor : processors) {
            try {
                processor.process(frame);
            } catch (RuntimeException e) {
                // As the library does: a failing processor is logged, the camera goes on.
                Log.w("CameraView", "Frame processor crashed:", e);
            }
        }
        if (open) {
            main.postDelayed(frameTick, FRAME_MS);
        }
    }

    private void fail(String message, IOException cause) {
        CameraException error = new CameraException(message, cause);
        Log.e("CameraView", message, cause);
        for (CameraListener listener : listeners) {
            listener.onCameraError(error);
        }
    }

    /** Reads the image the camera sees (again when the setting or the file changed). */
    private void load() throws IOException {
        String path = System.getProperty("ekyc.camera.image",
                facing == Facing.FRONT ? "stubs/camera/face.png" : "stubs/camera/id_front.png");
        File file = new File(path);
        if (path.equals(seenPath) && file.lastModified() == seenModified) {
            return;
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not an image: " + path);
        }
        // NV21 needs even sides; JPEG needs no alpha.
        int width = image.getWidth() & ~1;
        int height = image.getHeight() & ~1;
        seen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        seen.getGraphics().drawImage(image, 0, 0, null);
        int[] rgb = seen.getRGB(0, 0, width, height, null, 0, width);
        int[] sensor = new int[rgb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sensor[(width - 1 - x) * height + y] = rgb[y * width + x];
            }
        }
        seenNv21 = nv21(sensor, height, width);
        seenPath = path;
        seenModified = file.lastModified();
    }

    private static byte[] nv21(int[] rgb, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = rgb[y * width + x];
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    static Bitmap toBitmap(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        return Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
    }
}
