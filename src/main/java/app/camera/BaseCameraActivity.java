/*
 * Turns camera preview frames into Bitmaps and configures and drives a CameraView whose lifecycle
 * follows the activity's onResume, onPause and onDestroy. setupCamera wires the view's picture
 * size, frame processor and picture listener. capturePhoto shows a progress dialog and takes a
 * picture, and the base onPictureTaken hides that dialog once the result arrives. Frames from the
 * processor can be decoded either through the Firebase vision image path (decodeFrame) or through
 * a JPEG round trip (convertYuvToBitmap).
 */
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
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import common.Strings;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.io.ByteArrayOutputStream;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

public abstract class BaseCameraActivity extends BaseLocationActivity {
    /**
     * Must be non-null before onResume runs, since onResume, onPause and onDestroy all dereference
     * it without a check.
     */
    protected CameraView cameraView;
    protected ImageView imageView;

    /**
     * Returns null for any frame whose data is neither a byte array nor a media Image. Byte arrays
     * are read as NV21 with the frame's own size.
     */
    protected Bitmap decodeFrame(Frame frame) {
        FirebaseVisionImage dataHolder;
        if (frame.getDataClass() == byte[].class) {
            FirebaseVisionImageMetadata.Builder builder = new FirebaseVisionImageMetadata.Builder()
                    .setWidth(frame.getSize().getWidth())
                    .setHeight(frame.getSize().getHeight())
                    .setFormat(ImageFormat.NV21)
                    .setRotation(toRotationIndex(frame.getRotationToUser()));
            dataHolder = FirebaseVisionImage.fromByteArray((byte[]) frame.getData(), builder.build());
        } else if (frame.getDataClass() == Image.class) {
            // Rotation is passed in index form (0..3) rather than degrees, matching the Firebase
            // rotation constants.
            dataHolder = FirebaseVisionImage.fromMediaImage((Image) frame.getData(), toRotationIndex(frame.getRotationToUser()));
        } else {
            return null;
        }
        return dataHolder.getBitmap();
    }

    /**
     * The data is cast to byte[], so the frame must carry NV21 bytes. The whole frame is
     * compressed to a quality-100 JPEG and decoded back into a Bitmap.
     */
    protected Bitmap convertYuvToBitmap(Frame lastFrame) {
        byte[] nv21;
        int rotation = 0;
        nv21 = (byte[]) lastFrame.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, lastFrame.getSize().getWidth(), lastFrame.getSize().getHeight(), null);
        yuvImage.compressToJpeg(new Rect(0, 0, lastFrame.getSize().getWidth(), lastFrame.getSize().getHeight()), 100, out);
        byte[] imageBytes = out.toByteArray();
        // Only a rotationToUser of 90 is applied; 180 or 270 leave rotation at 0, so those frames
        // come back unrotated.
        if (lastFrame.getRotationToUser() == 90) {
            rotation = 90;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Subclasses override this to supply the processor that setupCamera registers; the base
     * returns null.
     */
    protected FrameProcessor createFrameProcessor() {
        return null;
    }

    /**
     * Maps degrees to an index: 0→0, 90→1, 180→2, 270→3. Any other value, such as 45, also yields
     * 0.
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

    /**
     * Reached through the CameraListener set up in setupCamera. Subclasses that override it should
     * still hide the progress dialog opened by capturePhoto.
     */
    public void onPictureTaken(PictureResult result) {
        hideProgressDialog();
    }

    public void setupCamera() {
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        // Both bounds constrain width, so together they admit only widths up to 3000.
        SizeSelector maxSize = SizeSelectors.and(SizeSelectors.maxWidth(5000), SizeSelectors.maxWidth(3000));
        SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0);
        // The or picks the first selector that matches. With a 1:1 ratio at tolerance 0, a square
        // size within the bound is tried first, then any exact square, and finally the largest
        // available size.
        SizeSelector size = SizeSelectors.or(SizeSelectors.and(ratio, maxSize), ratio, SizeSelectors.biggest());
        cameraView.setPictureSize(size);
        cameraView.addFrameProcessor(createFrameProcessor());
        cameraView.addCameraListener(new CameraListener() {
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
        showProgress("", getString(Strings.processing_message));
        cameraView.takePicture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }
}
