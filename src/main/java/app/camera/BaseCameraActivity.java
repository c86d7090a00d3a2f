package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.widget.ImageView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import common.Strings;
import cameraevent.CameraEventListener;
import io.CameraFrame;
import io.CameraFrameProcessor;

import java.io.ByteArrayOutputStream;

import qo.c_2;
import vision.VisionImage;

public abstract class BaseCameraActivity extends BaseLocationActivity {
    protected CameraView cameraView;
    protected ImageView imageView;

    protected Bitmap decodeFrame(CameraFrame frame) {
        VisionImage dataHolder;
        // byte[] frames are read as NV21 using the frame's own size. Any other payload type yields
        // null.
        if (frame.getDataClass() == byte[].class) {
            u9.b_2.a_2 builder = new u9.b_2.a_2()
                    .e(frame.getSize().getWidth())
                    .c(frame.getSize().getHeight())
                    .b(ImageFormat.NV21)
                    .d(toRotationIndex(frame.getRotationToUser()));
            dataHolder = VisionImage.fromByteArray((byte[]) frame.getData(), builder.a());
        } else if (frame.getDataClass() == Image.class) {
            dataHolder = VisionImage.fromMediaImage((Image) frame.getData(), toRotationIndex(frame.getRotationToUser()));
        } else {
            return null;
        }
        return dataHolder.getBitmap();
    }

    /**
     * Assumes the frame payload is an NV21 byte array. It is encoded to JPEG at quality 100 and
     * decoded back.
     */
    protected Bitmap convertYuvToBitmap(CameraFrame lastFrame) {
        byte[] nv21;
        int rotation = 0;
        nv21 = (byte[]) lastFrame.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, lastFrame.getSize().getWidth(), lastFrame.getSize().getHeight(), null);
        yuvImage.compressToJpeg(new Rect(0, 0, lastFrame.getSize().getWidth(), lastFrame.getSize().getHeight()), 100, out);
        byte[] imageBytes = out.toByteArray();
        // Only a value of 90 rotates the image. Every other value, including 180 and 270, is left
        // unrotated.
        if (lastFrame.getRotationToUser() == 90) {
            rotation = 90;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    protected CameraFrameProcessor createFrameProcessor() {
        return null;
    }

    /**
     * Maps degrees to an index, e.g. 180 to 2. Values outside 0/90/180/270 fall back to 0.
     */
    protected int toRotationIndex(int rotation) {
        int idx = 0;
        if (rotation == 0) {
            idx = 0;
        } else if (rotation == 90) {
            idx = 1;
        } else if (rotation == 180) {
            idx = 2;
        } else if (rotation == 270) {
            idx = 3;
        }
        return idx;
    }

    public void onPictureTaken(PictureResult result) {
        hideProgressDialog();
    }

    public void setupCamera() {
        // Binding to this activity's lifecycle, together with open and close in onResume and
        // onPause, keeps the camera held only while the activity is visible.
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(xn.f_2.BACK);
        cameraView.setFlash(xn.g_2.OFF);
        c_2 maxSize = qo.e_2.a(qo.e_2.i(5000), qo.e_2.i(3000));
        c_2 ratio = qo.e_2.b(qo.a_2.z(1, 1), 0);
        c_2 size = qo.e_2.j(qo.e_2.a(ratio, maxSize), ratio, qo.e_2.c());
        cameraView.setPictureSize(size);
        cameraView.addFrameProcessor(createFrameProcessor());
        cameraView.addCameraListener(new CameraEventListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                BaseCameraActivity.this.onPictureTaken(result);
            }
        });
        cameraView.setFrameProcessingFormat(ImageFormat.YUV_420_888);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }

    public void capturePhoto() {
        // The progress dialog stays up until onPictureTaken hides it.
        showProgress("", getString(Strings.processing_message));
        cameraView.takePicture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }
}
