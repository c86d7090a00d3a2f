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

import common.Strings;
import io.b_2;
import io.d_2;

import java.io.ByteArrayOutputStream;

import qo.c_2;

public abstract class BaseCameraActivity extends BaseLocationActivity {
    protected CameraView cameraView;
    protected ImageView imageView;

    protected Bitmap decodeFrame(b_2 frame) {
        u9.a_2 dataHolder;
        // byte[] frames are read as NV21 using the frame's own size. Any other payload type yields
        // null.
        if (frame.c() == byte[].class) {
            u9.b_2.a_2 builder = new u9.b_2.a_2()
                    .e(frame.f().v())
                    .c(frame.f().t())
                    .b(ImageFormat.NV21)
                    .d(toRotationIndex(frame.e()));
            dataHolder = u9.a_2.b((byte[]) frame.b(), builder.a());
        } else if (frame.c() == Image.class) {
            dataHolder = u9.a_2.c((Image) frame.b(), toRotationIndex(frame.e()));
        } else {
            return null;
        }
        return dataHolder.d();
    }

    /**
     * Assumes the frame payload is an NV21 byte array. It is encoded to JPEG at quality 100 and
     * decoded back.
     */
    protected Bitmap convertYuvToBitmap(b_2 lastFrame) {
        byte[] nv21;
        int rotation = 0;
        nv21 = (byte[]) lastFrame.b();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, lastFrame.f().v(), lastFrame.f().t(), null);
        yuvImage.compressToJpeg(new Rect(0, 0, lastFrame.f().v(), lastFrame.f().t()), 100, out);
        byte[] imageBytes = out.toByteArray();
        // Only a value of 90 rotates the image. Every other value, including 180 and 270, is left
        // unrotated.
        if (lastFrame.d() == 90) {
            rotation = 90;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    protected d_2 createFrameProcessor() {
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

    public void onPictureTaken(com.otaliastudios.cameraview.b_2 result) {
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
        cameraView.t(createFrameProcessor());
        cameraView.s(new wn.c_2() {
            @Override
            public void i(com.otaliastudios.cameraview.b_2 result) {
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
        cameraView.O();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }
}
