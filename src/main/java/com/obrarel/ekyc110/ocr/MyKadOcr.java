/*
 * Runs camera capture and upload for a MyKad or another two-part ID type. Each captured picture
 * reaches onBitmapReady as a bitmap. From there it is uploaded at once (single shot), or the
 * screen switches to the back side, or, once the back arrives, both sides are uploaded: MyKad
 * front first with the back chained from its callback, other types together in one request. With
 * auto capture, processFrame runs text recognition on preview frames, and updateDetectionUi uses
 * frameLatch and pictureLatch to call capturePhoto after enough consecutive frames show an ID
 * number inside the guide frame. readIntentExtras must run before setupViews and any capture, and
 * uploads run on new threads that report through ResultCallback instances.
 */
package com.obrarel.ekyc110.ocr;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.PictureResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import callback.ResultCallback;
import core.EkycSdk;
import core.ImageProcessor;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import res.BackgroundResults;
import res.DrawableRes;
import res.IntegerRes;
import res.LayoutRes;
import res.StringRes;
import res.ViewIdRes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public class MyKadOcr extends BaseOcrActivity {

    /**
     * Replaced by the per-idType boolean from the SDK settings in readIntentExtras and again in
     * onBitmapReady. When false, a two-sided flow uploads only the front.
     */
    boolean isDetectionEnabled = true;
    String idType;

    boolean singleShot;
    boolean autoCapture;
    /**
     * Side the next captured picture belongs to: resetCapture sets it false once the front is
     * kept, and onBitmapReady sets it back to true when the back arrives.
     */
    boolean isFront;
    boolean runInBackground;
    boolean exportFace;

    //Results
    String frontIdResult;
    /**
     * Filled by the upload callbacks and merged into the final "{idFront: ..., idBack: ...}" text.
     */
    String backIdResult;

    TextRecognizer textRecognizer;
    FaceDetector faceDetector;

    /**
     * The front image is kept until the back is taken, because a two-sided flow uploads only after
     * both captures.
     */
    Bitmap frontBitmap;
    Bitmap backBitmap;

    /**
     * Number of detecting frames required; it is read from resources only when auto capture is on,
     * and stays 0 otherwise.
     */
    int latchCount;
    /**
     * Rebuilt with latchCount when auto-capture is set up, after a frame without a detected ID
     * number, and in resetCapture.
     */
    CountDownLatch frameLatch = new CountDownLatch(latchCount);
    /**
     * Count 1 until auto capture fires. Counting it down stops later frames from being scanned for
     * the ID number until resetCapture re-arms it.
     */
    CountDownLatch pictureLatch = new CountDownLatch(1);

    /**
     * Front ID number form: six digits, two digits, then two to four digits, joined by hyphens,
     * e.g. "123456-12-1234".
     */
    final String idNumberPattern = "\\d{6}-\\d{2}-\\d{2,4}";
    /**
     * Back form: the full hyphenated number followed by another hyphen and any suffix, e.g.
     * "123456-12-1234-01".
     */
    final String idNumberBackPattern = "(\\d{6}-\\d{2}-\\d{4}-.*)";

    /**
     * The request code 10 used with these permissions in onCreate must match the check in
     * onRequestPermissionsResult.
     */
    private final String[] requiredPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };


    /**
     * Exceptions thrown while building or starting the request go to returnErrorResult; errors
     * reported later arrive through callback.onError.
     */
    private void uploadSingleImage(Bitmap bmp, String side, ResultCallback callback) {
        try {
            EkycSdk.client.uploadImage(bmp, side, exportFace, idType, getSdkInfo())
                    .setCallback(callback)
                    .execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }

    /**
     * Sends both sides in one request; processBothSides passes an empty side string.
     */
    private void uploadImagePair(Bitmap frontImage, Bitmap backImage, String side, ResultCallback callback) {
        try {
            EkycSdk.client.uploadImagePair(frontImage, backImage, side, exportFace, idType, getSdkInfo())
                    .setCallback(callback)
                    .execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }

    /**
     * Tests whether a recognized block is the ID number and sits inside the guide frame. The frame
     * is rebuilt on each call from the camera view size in portrait order. For a 1080x1920 view,
     * cameraHeight is 1920 and frameHeight is 864, so the frame spans y 528 to 1392; the block's
     * box must lie strictly between those. Left and right edges are not checked.
     */
    private boolean isIdNumberBlock(Text.TextBlock block, Bitmap bmp, boolean isFront) {

        // bmpHeight is used only in the log line.
        int bmpHeight = bmp.getHeight();

        int cameraHeight = Math.max(cameraView.getWidth(), cameraView.getHeight());
        int cameraWidth = Math.min(cameraView.getWidth(), cameraView.getHeight());
        String ocred_idNumber = block.getText();
        //the frame is in the center of the image
        Point centerPoint = new Point(cameraWidth / 2, cameraHeight / 2);

        //frameWidth is to create default frame size that will show in camera view
        //95 = % of the frame width, you can adjust this if you want
        int frameWidth = 95 * cameraWidth / 100;
        //45 = % of the frame height, you can adjust this if you want
        int frameHeight = 45 * cameraHeight / 100;
        Rect myFrame = new Rect(
                centerPoint.x - frameWidth / 2,
                centerPoint.y - frameHeight / 2,
                centerPoint.x + frameWidth / 2,
                centerPoint.y + frameHeight / 2
        );

        if (isFront) {
            // Front blocks must be 12 to 14 characters long before the pattern is tried; any other
            // length falls through to false.
            if (ocred_idNumber.length() >= 12 && ocred_idNumber.length() <= 14) {
                // OCR do not match pattern of ID number
                if (!Pattern.compile(idNumberPattern).matcher(ocred_idNumber).matches()) {
                    return false;
                }

                if (block.getBoundingBox().top <= myFrame.top || block.getBoundingBox().bottom >= myFrame.bottom)
                    return false;

                Log.d(tag, block.getBoundingBox().left + " --- " + block.getBoundingBox().top + " --- " + bmpHeight);
                return true;
            }
        } else {
            // Back blocks must be longer than 14 characters, which rules out a bare front-style
            // number.
            if (ocred_idNumber.length() > 14) {
                if (!Pattern.compile(idNumberBackPattern).matcher(ocred_idNumber).matches()) {
                    return false;
                }

                if (block.getBoundingBox().top <= myFrame.top || block.getBoundingBox().bottom >= myFrame.bottom)
                    return false;

                Log.d(tag, block.getBoundingBox().left + " --- " + block.getBoundingBox().top);
                return true;
            }
        }

        return false;
    }

    /**
     * Drives auto capture from one frame's text result. A frame with an ID number counts
     * frameLatch down; a frame without one rebuilds it, so detection must hold over consecutive
     * frames. With latchCount 3, frames one to three bring the latch to 0, and the fourth
     * detecting frame counts pictureLatch down and calls capturePhoto.
     */
    private void updateDetectionUi(FirebaseVisionImage frame, Text text) {
        if (text.getTextBlocks().size() > 0) {
            boolean isIdNumberDetected = false;

            // Once pictureLatch reaches 0 this scan is skipped, so the flag stays false and the
            // current side's prompt is shown again.
            if (pictureLatch.getCount() > 0) {
                for (Text.TextBlock block : text.getTextBlocks()) {
                    if (isIdNumberBlock(block, frame.getBitmap(), isFront)) {
                        isIdNumberDetected = true;
                        break;
                    }
                }

                if (isIdNumberDetected) {
                    Log.d(tag, "Frame - Take Picture");
                    if (frameLatch.getCount() <= 0) {
                        pictureLatch.countDown();
                        capturePhoto();
                    }
                }
            }

            if (!isIdNumberDetected) {
                frameLatch = new CountDownLatch(latchCount);
                if (isFront) {
                    // Other ID types build the prompt from the first two underscore-separated
                    // parts of idType, uppercased; "abc_def" appends " ABC DEF". idType therefore
                    // needs at least one underscore.
                    if (idType.equalsIgnoreCase("mykad")) {
                        imageView.setImageResource(DrawableRes.frame_mykad_front);
                        statusText.setText(StringRes.scan_mykad_front);
                    } else {
                        imageView.setImageResource(DrawableRes.frame_id);
                        String status = getString(StringRes.scan_front_of)
                                + " "
                                + idType.split("_")[0].toUpperCase()
                                + " "
                                + idType.split("_")[1].toUpperCase();
                        statusText.setText(status);
                    }
                } else {
                    if (idType.equalsIgnoreCase("mykad")) {
                        imageView.setImageResource(DrawableRes.frame_mykad_back);
                        statusText.setText(StringRes.scan_mykad_back);
                    } else {
                        imageView.setImageResource(DrawableRes.frame_id);
                        String status = getString(StringRes.scan_back_of)
                                + " "
                                + idType.split("_")[0].toUpperCase()
                                + " "
                                + idType.split("_")[1].toUpperCase();
                        statusText.setText(status);
                    }
                }
            } else {
                // Counted down after the capture check above, so the frame that brings the count
                // to 0 does not itself capture.
                frameLatch.countDown();
                if (isFront) {
                    if (idType.equalsIgnoreCase("mykad")) {
                        imageView.setImageResource(DrawableRes.frame_mykad_front_detected);
                    } else {
                        imageView.setImageResource(DrawableRes.frame_id_detected);
                    }
                } else {
                    // For back
                    if (idType.equalsIgnoreCase("mykad")) {
                        imageView.setImageResource(DrawableRes.frame_mykad_back_detected);
                    } else {
                        imageView.setImageResource(DrawableRes.frame_id_detected);
                    }
                }
                statusText.setText(StringRes.id_detected);
            }
        } else {
            // A frame with no text at all counts as a miss, so the consecutive count starts over.
            frameLatch = new CountDownLatch(latchCount);
            if (isFront) {
                if (idType.equalsIgnoreCase("mykad")) {
                    imageView.setImageResource(DrawableRes.frame_mykad_front);
                    statusText.setText(StringRes.scan_mykad_front);
                } else {
                    imageView.setImageResource(DrawableRes.frame_id);
                    String status = getString(StringRes.scan_front_of)
                            + " "
                            + idType.split("_")[0].toUpperCase()
                            + " "
                            + idType.split("_")[1].toUpperCase();
                    statusText.setText(status);
                }
            } else {
                if (idType.equalsIgnoreCase("mykad")) {
                    imageView.setImageResource(DrawableRes.frame_mykad_back);
                    statusText.setText(StringRes.scan_mykad_back);
                } else {
                    imageView.setImageResource(DrawableRes.frame_id);
                    String status = getString(StringRes.scan_back_of)
                            + " "
                            + idType.split("_")[0].toUpperCase()
                            + " "
                            + idType.split("_")[1].toUpperCase();
                    statusText.setText(status);
                }
            }
        }
    }

    /**
     * Decodes the preview frame to a bitmap and blocks the calling thread with Tasks.await until
     * recognition ends. The success listener then updates the screen from the text and the image.
     */
    private void processFrame(Frame frame) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(decodeFrame(frame));
        OnSuccessListener<Text> onSuccess = textResult -> updateDetectionUi(image, textResult);
        try {
            Tasks.await(textRecognizer.process(image).addOnSuccessListener(onSuccess));
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // A failed or interrupted recognition is passed to returnErrorResult with the
            // exception message.
            returnErrorResult(e.getMessage());
        }
    }

    /**
     * Called only when auto capture is on, so textRecognizer stays null otherwise.
     */
    void initDetectors() {
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setLandmarkMode(2)
                .build();

        faceDetector = FaceDetection.getClient(options);
    }

    @Override
    protected FrameProcessor createFrameProcessor() {
        return this::processFrame;
    }

    /**
     * Routes each captured bitmap by side and mode. It re-reads the detection flag first; a
     * missing or non-boolean setting throws and leaves the previous value.
     */
    private void onBitmapReady(Bitmap bmp) {
        JsonObject sdkSettings = EkycSdk.client.settings;
        try {
            isDetectionEnabled = sdkSettings.get(idType).getAsBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFront) {
            frontBitmap = bmp;

            if (singleShot) {
                processSide(bmp, true);
            } else {
                // With detection off, only the front is uploaded. With it on, resetCapture
                // switches the screen to the back side and waits for a second picture.
                if (!isDetectionEnabled) {
                    processSide(frontBitmap, true);
                } else
                    resetCapture();
            }
        } else {
            // Restores the front side so any later capture starts again from the front.
            isFront = true;
            backBitmap = bmp;
            if (singleShot) {
                processSide(bmp, false);
            } else {
                // Non-MyKad types send both images in one request. MyKad uploads the front first,
                // and its callback in processSide then uploads backBitmap.
                if (!idType.equalsIgnoreCase("mykad")) {
                    processBothSides(frontBitmap, backBitmap);
                } else {
                    processSide(frontBitmap, true);
                }
            }
        }
    }

    /**
     * Uploads one side. The isFront read inside the callback is this parameter, which shadows the
     * field.
     */
    public void processSide(Bitmap bmp, boolean isFront) {
        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.sdk_not_ready));
            return;
        }

        String side;
        if (isFront) {
            showProgress("", getString(StringRes.processing_front));
            side = "FRONT";
        } else {
            side = "BACK";
            showProgress("", getString(StringRes.processing_back));
        }


        // The ready check and this image processing run on the calling thread; only the upload
        // moves to a new thread.
        bmp = new ImageProcessor().process(EkycSdk.processorConfig, bmp);

        ResultCallback callbackForSingleShot = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
                String strResult = (String) result;

                // Single shot returns its one result directly. When running in background, it goes
                // to BackgroundResults instead, since the caller already received
                // RUNNING_IN_BACKGROUND.
                if (singleShot) {
                    if (runInBackground) {
                        if (isFront) {
                            BackgroundResults.onFrontResult(strResult);
                        } else {
                            BackgroundResults.onBackResult(strResult);
                        }
                    } else {
                        returnSuccessResult(strResult);
                    }
                } else {
                    if (isFront) {
                        frontIdResult = strResult;
                        // With detection on, both sides were captured, so the front result chains
                        // the back upload. Otherwise only the front is reported, e.g. "{idFront:
                        // {...}}".
                        if (isDetectionEnabled) {
                            processSide(backBitmap, false);
                        } else {
                            String status;
                            if (idType.equalsIgnoreCase("mykad")) {
                                status = String.format("{%s: %s}",
                                        "idFront",
                                        frontIdResult);
                            } else {
                                status = String.format("{%s: %s}",
                                        "idFront",
                                        frontIdResult);
                            }

                            returnSuccessResult(status);
                        }
                    } else {
                        backIdResult = strResult;
                        String status;
                        if (idType.equalsIgnoreCase("mykad")) {
                            // Keys are unquoted and values are inserted as raw text: front {"a":1}
                            // and back {"b":2} give "{idFront: {"a":1}, idBack: {"b":2}}".
                            status = String.format("{%s: %s, %s: %s}",
                                    "idFront",
                                    frontIdResult,
                                    "idBack",
                                    backIdResult);
                        } else {
                            status = String.format("{%s: %s, %s: %s}",
                                    "idFront",
                                    frontIdResult,
                                    "idBack",
                                    backIdResult);
                        }

                        returnSuccessResult(status);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                returnErrorResult(e.getMessage());
            }
        };

        Bitmap finalBmp = bmp;
        String finalSide = side;
        // The upload runs on its own thread, and its result comes back through the callback.
        Runnable runnable = () -> uploadSingleImage(finalBmp, finalSide, callbackForSingleShot);

        new Thread(runnable).start();

        // The caller gets this placeholder at once while the upload continues.
        if (runInBackground) {
            returnSuccessResult("RUNNING_IN_BACKGROUND");
        }
    }

    /**
     * Uploads both sides of a non-MyKad ID together, after the same readiness check and image
     * processing as processSide.
     */
    public void processBothSides(Bitmap frontBmp, Bitmap backBmp) {
        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.sdk_not_ready));
            return;
        }
        // An image wider than it is tall is turned 90 degrees by EkycSdk.rotate, so both images go
        // up in portrait shape.
        frontBmp = frontBmp.getWidth() > frontBmp.getHeight()
                ? EkycSdk.rotate(frontBmp, 90)
                : frontBmp;

        backBmp = backBmp.getWidth() > backBmp.getHeight()
                ? EkycSdk.rotate(backBmp, 90)
                : backBmp;

        ImageProcessor ip = new ImageProcessor();
        frontBmp = ip.process(EkycSdk.processorConfig, frontBmp);
        backBmp = ip.process(EkycSdk.processorConfig, backBmp);
        ResultCallback callbackForPairImage = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();

                // Splits the combined response into one response per side.
                JsonObject j = JsonParser.parseString((String) result).getAsJsonObject();
                JsonObject front_id = null;
                JsonObject back_id = null;

                if (j.get("status").getAsString().equalsIgnoreCase("success") && j.has("data")) {
                    JsonObject data = j.get("data").getAsJsonObject();
                    if (data.has("frontID"))
                        front_id = data.get("frontID").getAsJsonObject();
                    if (front_id != null) {
                        // deepCopy keeps status and the other top-level fields, then add replaces
                        // data with that side's part:
                        // {"status":"success","data":{"frontID":F,"backID":B}} gives front
                        // {"status":"success","data":F}.
                        front_id = j.deepCopy();
                        front_id.add("data", data.get("frontID").getAsJsonObject());
                    }

                    if (data.has("backID"))
                        back_id = data.get("backID").getAsJsonObject();
                    if (back_id != null) {
                        back_id = j.deepCopy();
                        back_id.add("data", data.get("backID").getAsJsonObject());
                    }
                } else {
                    // On a non-success status or missing data, both sides get the same response
                    // with data removed.
                    j.remove("data");
                    front_id = j.deepCopy();
                    back_id = j.deepCopy();
                }

                // Without a front or back entry, that side's result falls back to a bare success status.
                frontIdResult = front_id != null ? front_id.toString() : "{\"status\":\"success\"}";
                backIdResult = back_id != null ? back_id.toString() : "{\"status\":\"success\"}";

                String status;
                status = String.format("{%s: %s, %s: %s}",
                        "idFront",
                        frontIdResult,
                        "idBack",
                        backIdResult);

                returnSuccessResult(status);
            }

            @Override
            public void onError(Exception e) {
                returnErrorResult(e.getMessage());
            }
        };

        Bitmap finalFrontBmp = frontBmp;
        Bitmap finalBackBmp = backBmp;
        // The side string is empty because the request carries both sides.
        Runnable runnable = () -> uploadImagePair(finalFrontBmp, finalBackBmp, "", callbackForPairImage);
        new Thread(runnable).start();

        if (runInBackground) {
            returnSuccessResult("RUNNING_IN_BACKGROUND");
        }
    }

    @Override
    public void onPictureTaken(PictureResult result) {
        Log.d("Rotation", String.valueOf(result.getRotation()));
        // toBitmap converts asynchronously and hands the bitmap to onBitmapReady.
        result.toBitmap(this::onBitmapReady);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_mykad_ocr);

        view = findViewById(ViewIdRes.container);
        cameraView = findViewById(ViewIdRes.camera_view);

        // Without both permissions, setup waits for onRequestPermissionsResult, which repeats the
        // same steps.
        if (EkycSdk.hasPermissions(context, requiredPermissions)) {
            readIntentExtras();
            // readIntentExtras has already reported the error; this stops before setupViews, which
            // reads idType.
            if (idType == null) return;
            setupCamera();
            setupViews();
        } else {
            ActivityCompat.requestPermissions(MyKadOcr.this, requiredPermissions, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            try {
                // Pick up the Result
                if (EkycSdk.hasPermissions(context, requiredPermissions)) {
                    readIntentExtras();
                    if (idType == null) return;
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

    /**
     * Replaces the base prompt with one for idType, then adjusts for a single-shot back capture
     * and for auto capture.
     */
    @Override
    void setupViews() {
        super.setupViews();
        String status;
        if (idType.equalsIgnoreCase("mykad")) {
            statusText.setText(StringRes.scan_mykad_front);
            imageView.setImageResource(DrawableRes.frame_mykad_front);
        } else {
            status = getString(StringRes.scan_front_of)
                    + " "
                    + idType.split("_")[0].toUpperCase()
                    + " "
                    + idType.split("_")[1].toUpperCase();
            statusText.setText(status);
            imageView.setImageResource(DrawableRes.frame_id);
        }

        // A single-shot back capture starts directly on the back prompt.
        if (singleShot && !isFront) {
            resetCapture();
        }

        if (autoCapture) {
            latchCount = getResources().getInteger(IntegerRes.detection_frame_count);
            // Rebuilt here because the field initializer and any resetCapture call above used
            // latchCount before it was read.
            frameLatch = new CountDownLatch(latchCount);
            captureButton.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the back side, either after the front is kept or at start for a single-shot back
     * capture.
     */
    private void resetCapture() {
        isFront = false;
        if (idType.equalsIgnoreCase("mykad")) {
            statusText.setText(getResources().getString(StringRes.scan_mykad_back));
            imageView.setImageResource(DrawableRes.frame_mykad_back);
        } else {
            imageView.setImageResource(DrawableRes.frame_id);
            String status = getString(StringRes.scan_back_of)
                    + " "
                    + idType.split("_")[0].toUpperCase()
                    + " "
                    + idType.split("_")[1].toUpperCase();
            statusText.setText(status);
        }

        hideProgressDialog();

        // Re-arms both latches so auto detection starts again for the back.
        if (autoCapture) {
            frameLatch = new CountDownLatch(latchCount);
            pictureLatch = new CountDownLatch(1);
        }
    }

    /**
     * Reads the mode flags, then narrows them. Only MyKad may use single shot or auto capture, and
     * only single shot may start on the back or run in background.
     */
    void readIntentExtras() {
        Intent intent = getIntent();
        singleShot = intent.getBooleanExtra("SINGLE_SHOT", false);
        autoCapture = intent.getBooleanExtra("AUTO_CAPTURE", false);
        isFront = intent.getBooleanExtra("IS_FRONT", true);
        runInBackground = intent.getBooleanExtra("RUN_IN_BACKGROUND", false);
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        idType = intent.getStringExtra("ID_TYPE");

        JsonObject sdkSettings = EkycSdk.client.settings;

        // With no settings, detection stays on.
        if (sdkSettings == null) {
            isDetectionEnabled = true;
        } else {
            try {
                isDetectionEnabled = sdkSettings.get(idType).getAsBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A missing ID_TYPE is reported here; callers then check idType for null and stop.
        if (idType == null) {
            returnErrorResult("Missing Parameter");
            return;
        }
        if (!idType.equalsIgnoreCase("mykad")) {
            singleShot = false;
            autoCapture = false;
        }
        if (!singleShot) {
            isFront = true;
            runInBackground = false;
        }
        // The text recognizer is only needed for auto-capture frames.
        if (autoCapture) {
            initDetectors();
        }
    }
}
