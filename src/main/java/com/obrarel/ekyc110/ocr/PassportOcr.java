/*
 * Passport capture screen, always in manual capture mode. A taken picture reaches onFrame. When
 * HuaweiApiAvailability reports success, the picture goes straight to the PassportScanner and
 * recognizePassport. Otherwise a PassportDetector thread first confirms a face with the ML Kit
 * face detector. recognizePassport processes the image and uploads it as the front side, using
 * EXPORT_FACE and ID_TYPE read in setupViews. initHuaweiDetector runs after setupViews in onCreate
 * and creates the detectors only when the availability check returns something other than 0.
 */
package com.obrarel.ekyc110.ocr;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.otaliastudios.cameraview.PictureResult;

import callback.ResultCallback;
import core.EkycSdk;
import core.ImageProcessor;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.common.InputImage;
import passport.PassportScanner;
import res.DrawableRes;
import res.LayoutRes;
import res.StringRes;
import res.ViewIdRes;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

public class PassportOcr extends BaseOcrActivity {
    boolean exportFace = false;
    /**
     * Holds the picture between setImage and getImage; recognizePassport uploads the result of
     * getImage.
     */
    PassportScanner passportScanner = new PassportScanner();
    /**
     * Set true when an upload starts.
     */
    boolean isProcessing;
    String idType;
    private TextRecognizer textRecognizer;
    private FaceDetector passportDetector;
    private final String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Static accessor that lets PassportDetector reach the private detector.
     */
    static FaceDetector getDetector(PassportOcr activity) {
        return activity.passportDetector;
    }

    private void onFrame(Bitmap bmp) {
        // With the service available, the face check is skipped and the picture is uploaded
        // directly on this callback.
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            passportScanner.setImage(bmp);
            recognizePassport(passportScanner.getImage());
        } else {
            // Rotation 0 is passed, so the detector analyzes the bitmap as it is.
            InputImage frame = InputImage.fromBitmap(bmp, 0);
            new Thread(new PassportDetector(this, frame, bmp)).start();

        }
    }

    private void initHuaweiDetector() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) != 0) {

            textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(1)
                    .setLandmarkMode(2)
                    .build();

            // Create the passport detector
            passportDetector = FaceDetection.getClient(options);
        }
    }

    @Override
    public void onPictureTaken(PictureResult result) {
        // toBitmap converts asynchronously and hands the bitmap to onFrame.
        result.toBitmap(this::onFrame);
    }

    @Override
    void setupViews() {
        super.setupViews();

        statusText.setText(getString(StringRes.scan_passport));
        imageView.setImageResource(DrawableRes.frame_passport);

        Intent intent = getIntent();
        // Extras are read here rather than in onCreate, so the permission-result path also picks
        // them up.
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        idType = intent.getStringExtra("ID_TYPE");

        if (idType == null)
            returnErrorResult("Missing Parameter");
    }

    /**
     * Needs EkycSdk.client ready. It is reached from PassportDetector's thread or directly from
     * onFrame, and shows progress before processing.
     */
    public void recognizePassport(Bitmap bmp) {

        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.sdk_not_ready));
            return;
        }

        isProcessing = true;
        showProgress("", getString(StringRes.processing_passport));

        ImageProcessor ip = new ImageProcessor();
        // Same image processing step as the ID screens, driven by EkycSdk.processorConfig.
        bmp = ip.process(EkycSdk.processorConfig, bmp);

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
                String strResult = (String) result;
                returnSuccessResult(strResult);
            }

            @Override
            public void onError(Exception e) {
                returnErrorResult(e.getMessage());
            }
        };

        // A request that throws while being built or started goes to returnErrorResult; later
        // failures arrive in onError.
        try {
            EkycSdk.client.uploadImage(bmp, "FRONT", exportFace, idType, getSdkInfo())
                    .setCallback(callback)
                    .execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate and before setupViews, so it overrides the MANUAL_CAPTURE extra
        // and the capture button stays visible.
        manualCapture = true;

        setContentView(LayoutRes.activity_passport_ocr);

        view = findViewById(ViewIdRes.container);
        cameraView = findViewById(ViewIdRes.camera_view);

        setupCamera();
        setupViews();
        // Runs last, after the camera and views are set up.
        initHuaweiDetector();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            try {
                // Uses the same request code 10 as MyKadOcr. When the permissions are granted, the
                // camera and views are set up.
                if (EkycSdk.hasPermissions(context, this.permissions)) {
                    setupCamera();
                    setupViews();
                } else {
                    returnErrorResult("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnErrorResult("Failed getting permissions, please try again");
            }
        }
    }
}
