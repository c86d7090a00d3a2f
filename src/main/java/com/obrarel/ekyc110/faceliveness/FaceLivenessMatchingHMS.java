/*
 * Runs a face liveness capture screen. Video-mode CameraView frames reach onFrameAvailable, which
 * turns each one into an HMS MLFrame and a Bitmap, waits for the face analyzer, and asks
 * checkFacePosition whether the largest face is aligned and lies between two guide boxes. While
 * that holds, a recording and a three-second countdown run and qualifying frames are counted until
 * maxFrames or the countdown ends the capture. onVideoTaken then sets recordingDone, and
 * onRecordingFinished uploads either three middle raw frames or an encoded video through
 * EkycSdk.client. Shared boolean flags carry state between the frame callback, the camera
 * callbacks and the timer.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.camera.BaseLocationActivity;

import com.huawei.hmf.tasks.Tasks;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.huawei.hms.mlsdk.MLAnalyzerFactory;

import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;

import model.FrameBitmap;

import resources.DrawableRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.ViewIdRes;

import core.BitmapConverter;
import core.EncodeCallback;
import core.EkycSdk;
import core.VideoEncoder;

import callback.ResultCallback;

/**
 * Fields and helpers such as tag, activity, context, view, showProgress, returnErrorResult and
 * parseCameraFacing are not declared in this class, so they come from BaseLocationActivity or its
 * ancestors.
 */
public class FaceLivenessMatchingHMS extends BaseLocationActivity {

    TextView instructionText, titleText;
    Button captureButton;
    RelativeLayout overlayLayout;
    /**
     * processing allows only one frame analysis at a time. recordingVideo marks that a take was
     * requested. recordingDone is set only in onVideoTaken after a complete capture, and it stops
     * all further frame handling until resetState clears it.
     */
    boolean debugMode = false,
            processing = false,
            recordingVideo = false,
            analysisPending = false,
            recordingDone = false;
    MLFaceAnalyzer faceDetector;
    final int defaultBlinkCount = 3;
    int frameCount = 3, warningCount = 3;
    final int minSmileCount = 3;
    String livenessResult, matchingResult;
    long lastFrameTime = System.nanoTime();
    final Paint boxPaint = new Paint(),
            notInPositionPaint = new Paint(),
            inPositionPaint = new Paint(),
            centerPaint = new Paint();
    /**
     * frameWidth and frameHeight are refreshed on every frame, and viewWidth and viewHeight are
     * set by checkFacePosition. The scale methods read all four, so the view size must be set
     * before any mapping.
     */
    int frameHeight = 0, frameWidth = 0, viewWidth = 0, viewHeight = 0;
    float scaleX = 1f, scaleY = 1f;
    CameraView cameraView;
    ImageView iconImage, previewImage;
    private enum FaceLocation {
        NONE,
        IN_POSITION,
        NOT_IN_POSITION,
        TOO_LARGE,
        TOO_SMALL,
        NOT_IN_CENTER,
        IN_POSITION_LEFT,
        IN_POSITION_RIGHT,
        IN_POSITION_UP,
        IN_POSITION_DOWN
    }
    /**
     * Both permissions must be held before the camera is set up. They are checked in onCreate and
     * again in onRequestPermissionsResult.
     */
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    private String cameraFacing = "FRONT";
    CountDownTimer countDownTimer;
    /**
     * Number of counted frames after which the capture is marked complete and the recording is
     * stopped.
     */
    private int maxFrames = 60;
    VideoResult takenVideo;
    /**
     * Incremented only for processed frames that are in position, aligned and past the liveness
     * action. Any processed frame that is misaligned or out of position sets it back to 0, so the
     * count only grows over an unbroken run of good frames.
     */
    private int frameCounter = 0;
    private BitmapConverter bitmapConverter = new BitmapConverter();
    /**
     * Raw frames are kept here only when storeRawFrames is set. Otherwise frames go to
     * analyzedFrames together with their rotation.
     */
    List<Bitmap> frameBitmaps = new ArrayList<>();

    private enum HeadDirection {
        NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT
    }

    private HeadDirection headDirection = HeadDirection.NORMAL;
    private final Float smileThreshold = 0.4f;
    /**
     * Compared against the face's smiling probability in checkFacePosition. The first value above
     * 0.3 marks the liveness action as done.
     */
    private final Float blinkThreshold = 0.3f;
    /**
     * Returns 0 when boxA is neither taller nor wider than boxB, 2 when it is both taller and
     * wider, and 1 when only one dimension is larger. Equal sizes count as not larger.
     */
    private int compareBoxSize(Rect boxA, Rect boxB) {

        boolean varA = ((boxA.bottom - boxA.top) > (boxB.bottom - boxB.top));
        boolean varB = ((boxA.right - boxA.left) > (boxB.right - boxB.left));

        if (!varA && !varB) return 0;
        else if (varA && varB) return 2;
        else return 1;

    }
    /**
     * Returns NONE only for an empty face list. Otherwise it also sets viewWidth and viewHeight,
     * faceAligned and headDirection, may reset frameCounter or mark the liveness action done, and
     * in debug mode draws the boxes onto a preview bitmap.
     */
    private FaceLivenessMatchingHMS.FaceLocation checkFacePosition(List<MLFace> faces) {

        FaceLivenessMatchingHMS.FaceLocation faceLocation = FaceLivenessMatchingHMS.FaceLocation.NONE;

        if (faces.size() > 0) {

            int cameraControllerViewHeight = cameraView.getHeight();
            int cameraControllerViewWidth = cameraView.getWidth();
            // Taking the larger side as the height makes the ratio at least 1 whatever the view's
            // orientation; for example, a 1080x2160 view gives a ratio of 2.0.
            int bigger = Math.max(cameraControllerViewHeight, cameraControllerViewWidth);
            int smaller = Math.min(cameraControllerViewHeight, cameraControllerViewWidth);
            float viewRatio = (float) bigger / smaller;

            if(debugMode) {
                Log.e("frameAnalyze", "CAMERA VIEW HEIGHT: " + bigger);
                Log.e("frameAnalyze", "CAMERA VIEW WIDTH: " + smaller);
                Log.e("frameAnalyze", "CAMERA VIEW RATIO: " + viewRatio);
            }


            // These must be written before mapToViewX and the other scale methods run below,
            // because those methods read them.
            viewHeight = bigger;
            viewWidth = smaller;

            int top, bottom;

            // Views with a ratio below 2 get a taller inner band (6/16 to 11/16 of the height);
            // longer views get 7/16 to 10/16.
            if(viewRatio < 2f) {

                top = 6;

                bottom = 11;

            } else {

                top = 7;

                bottom = 10;

            }

            if(debugMode) {
                Log.e("frameAnalyze", "Top ratio " + top);
                Log.e("frameAnalyze", "Bottom ratio " + bottom);
            }

            // For a 1080x2160 view with a ratio of 2.0, smallBox is (50, 270, 1030, 2025) and
            // bigBox is (270, 945, 810, 1350). The face must fit inside smallBox and must cover
            // bigBox.
            Rect smallBox = new Rect(50, 2 * bigger / 16, smaller - 50, 15 * bigger / 16);
            Rect bigBox = new Rect(4 * smaller / 16, top * bigger / 16, 12 * smaller / 16, bottom * bigger / 16);

            // A transparent bitmap the size of the view; it is drawn on and shown only in debug
            // mode.
            Bitmap bitmap2 = Bitmap.createBitmap(smaller, bigger, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap2);

            // Find the biggest face among the detected faces
            MLFace existence = null;
            // Picks the face whose bounding box is widest; on a tie the earlier face in the list
            // is kept.
            for (MLFace fc : faces) {
                if (existence == null) {
                    existence = fc;
                }
                if (fc.getBoundingBox().width() > existence.getBoundingBox().width()) {
                    existence = fc;
                }
            }

            //Currently call this first to ensure the face is aligned properly
            if(!(existence.getHeadEulerAngleX() > -10 && existence.getHeadEulerAngleX() < 20 && (existence.getHeadEulerAngleY() >= -12.5 && existence.getHeadEulerAngleY() <= 12.5) && (existence.getHeadEulerAngleZ() >= -7.5 && existence.getHeadEulerAngleZ() <= 7.5))){

                // Reached when X is outside (-10, 20), Y is outside [-12.5, 12.5], or Z is
                // outside [-7.5, 7.5]. The first matching check wins. When only Z is out of
                // range, headDirection keeps its previous value.
                if(existence.getHeadEulerAngleX() <= -10)
                    headDirection = HeadDirection.UPWARD;

                else if (existence.getHeadEulerAngleX() >= 20)
                    headDirection = HeadDirection.DOWNWARD;

                else if (existence.getHeadEulerAngleY() < -12.5)
                    headDirection = HeadDirection.LEFT;

                else if (existence.getHeadEulerAngleY() > 12.5)
                    headDirection = HeadDirection.RIGHT;

                // Reset the frame counter if the face is not aligned
                frameCounter = 0;

                // onFrameAvailable reads this flag right after this method returns, to choose
                // between counting frames and showing a head-direction prompt.
                faceAligned = false;
            }
            else{

                faceAligned = true;

                // Set the direction to normal
                headDirection = HeadDirection.NORMAL;

                // Mark the liveness action as done once its probability passes the threshold
                if(!isBlinkAndSmile && existence.getSmilingProbability() > blinkThreshold){
                    // Set only once per screen. Stopping the current take makes onVideoTaken see
                    // captureComplete as false and call resetState, so the next in-position frame
                    // starts a fresh recording in which frames are counted.
                    isBlinkAndSmile = true;
                    stopRecording();
                }

            }

            Log.d(tag, "Euler X : " + String.valueOf(existence.getHeadEulerAngleX()));
            Log.d(tag, "Euler Y : " + String.valueOf(existence.getHeadEulerAngleY()));
            Log.d(tag, "Euler Z : " + String.valueOf(existence.getHeadEulerAngleZ()));
            Log.d(tag, "Frame counter : " + String.valueOf(frameCounter));

            // The X axis is mirrored around the view width. With viewWidth 1080, frameHeight 480
            // and a box center X of 100, the scale is 2.25 and centreTrueX is 1080 - 225 = 855.
            float centreTrueX = mapToViewX(existence.getBoundingBox().centerX());
            float centreTrueY = mapToViewY(existence.getBoundingBox().centerY());
            float trueWidth = scaleToViewX(existence.getBoundingBox().width() / 2.0f);
            float trueHeight = scaleToViewY(existence.getBoundingBox().height() / 2.0f);

            // Rebuilds the face box in view coordinates from the mapped center plus and minus the
            // scaled half width and half height.
            Rect faceBox = new Rect((int) (centreTrueX - trueWidth), (int) (centreTrueY - trueHeight), (int) (centreTrueX + trueWidth), (int) (centreTrueY + trueHeight));

            boolean withinBigBox = false;
            boolean withinSmallBox = false;

            // withinBigBox is true when faceBox lies inside smallBox, the outer limit.
            // withinSmallBox is true when bigBox lies inside faceBox, meaning the face covers the
            // inner box.
            withinBigBox = isInside(faceBox, smallBox);
            withinSmallBox = isInside(bigBox, faceBox);

            int bigboxResult = compareBoxSize(faceBox, smallBox);
            int smallboxResult = compareBoxSize(faceBox, bigBox);

            if(debugMode) {

                Log.e(tag, "----DEBUGGING LOG START----");
                Log.e(tag, "BIG BOX's RECT: " + smallBox.top + " " + smallBox.bottom + " " + smallBox.left + " " + smallBox.right);
                Log.e(tag, "FACE's RECT: " + faceBox.top + " " + faceBox.bottom + " " + faceBox.left + " " + faceBox.right);
                Log.e(tag, "SMALL BOX's RECT: " + bigBox.top + " " + bigBox.bottom + " " + bigBox.left + " " + bigBox.right);
                Log.e(tag, "WITHIN BIG BOX ? " + (withinBigBox ? "YES" : "NO"));
                Log.e(tag, "WITHIN SMALL BOX ? " + (withinSmallBox ? "YES" : "NO"));

            }

            // A face that fits in the outer box and also covers the inner box is the only case
            // reported as IN_POSITION.
            if(withinBigBox && withinSmallBox) faceLocation = FaceLocation.IN_POSITION;
            else {

                // When exactly one test passes, every case ends in one of the three branches
                // below. If the face is no larger than smallBox and larger than bigBox in both
                // dimensions, it is only off-center. Otherwise it is too large if it exceeds
                // smallBox in any dimension, and too small in the remaining cases.
                if(!withinBigBox && !withinSmallBox) faceLocation = FaceLocation.NOT_IN_POSITION;
                else {

                    if(debugMode) {

                        Log.e(tag, "BIG BOX INDICATOR : " + bigboxResult);
                        Log.e(tag, "SMALL BOX INDICATOR : " + smallboxResult);

                    }

                    if(bigboxResult == 0 && smallboxResult == 2) faceLocation = FaceLocation.NOT_IN_CENTER;
                    else if (bigboxResult == 2 || bigboxResult == 1) faceLocation = FaceLocation.TOO_LARGE;
                    else if (smallboxResult == 0 || smallboxResult == 1) faceLocation = FaceLocation.TOO_SMALL;

                }

                // Reset the frame counter whenever the face is not in position
                frameCounter = 0;

            }


            if(debugMode) {
                // The face box is drawn green when in position and blue otherwise; both guide
                // boxes use the red boxPaint.
                canvas.drawRect(faceBox, faceLocation == FaceLocation.IN_POSITION ? inPositionPaint : notInPositionPaint);
                canvas.drawRect(smallBox, boxPaint);
                canvas.drawRect(bigBox, boxPaint);

                // The preview is set on the UI thread, because this method runs inside frame
                // processing.
                activity.runOnUiThread(() -> showPreview(bitmap2));

                Log.e(tag, "----DEBUGGING LOG END----");
            }
        }
        // NONE is returned only when no face was detected; the other paths always assign one of
        // the positional values.
        return faceLocation;
    }

    private boolean isUsingExtractedVideo = false;

    /**
     * Every camera frame is routed to onFrameAvailable; this processor is removed in onVideoTaken
     * once a capture is complete.
     */
    private FrameProcessor createFrameListener() {
        return frame -> onFrameAvailable(frame);
    }

    /**
     * Converts rotation in degrees to the quadrant index the MLFrame calls take: 0, 90, 180 and
     * 270 map to 0–3, and any other value maps to 0.
     */
    private int rotationToIndex(int rotation) {
        if (rotation == 0) return 0;
        if (rotation == 90) return 1;
        if (rotation == 180) return 2;
        if (rotation == 270) return 3;
        return 0;
    }

    /**
     * Handles one frame: analyzes it, updates the capture state machine, and posts any prompt
     * changes to the UI thread. Frames that arrive while an analysis is still running, or after
     * recordingDone, are dropped.
     */
    private void onFrameAvailable(Frame frame) {

        if (debugMode) {

            Log.e(tag, "FRAME HEIGHT:" + frame.getSize().getHeight());
            Log.e(tag, "FRAME WIDTH: " + frame.getSize().getWidth());

        }

        // Stored before the guard, so the size used for mapping stays current even for frames that
        // are skipped.
        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();

        if((!processing) && !recordingDone) {

            processing = true;

            MLFrame inputImage = null;
            Bitmap frameBitmap = null;

            // Byte array frames are treated as NV21 data with the frame's own size; Image frames
            // are passed directly. Both paths also build a Bitmap for storing later.
            if(frame.getDataClass() == byte[].class) {

                inputImage = MLFrame.fromByteBuffer(ByteBuffer.wrap((byte[])frame.getData()), new MLFrame.Property.Creator().setFormatType(ImageFormat.NV21).setWidth(frame.getSize().getWidth()).setHeight(frame.getSize().getHeight()).setQuadrant(rotationToIndex(frame.getRotationToUser())).create());
                frameBitmap = bitmapConverter.fromFrame(frame);

            } else if(frame.getDataClass() == Image.class) {

                Image image = (Image) (frame.getData());
                inputImage = MLFrame.fromMediaImage(image, rotationToIndex(frame.getRotationToUser()));
                frameBitmap = bitmapConverter.fromImage(image);

            }

            try {
                // Tasks.await blocks this callback until the analyzer finishes; any failure lands
                // in the catch below, which resets the whole capture.
                List<MLFace> listFace = Tasks.await(faceDetector.asyncAnalyseFrame(inputImage));

                // setting the face location and draw position boxes when in Debug mode
                FaceLivenessMatchingHMS.FaceLocation faceLocation = checkFacePosition(listFace);

                // Checked again because onVideoTaken can set recordingDone while this frame is
                // being analyzed.
                if(!recordingDone) {
                    if (faceLocation == FaceLocation.IN_POSITION) {

                        if (faceAligned) {

                            // The first aligned, in-position frame starts the 3-second countdown.
                            // recordingStarted keeps later frames from restarting it until a reset
                            // clears the flag.
                            if (!recordingStarted) {
                                Log.d(tag, "CameraView - Start Recording");
                                recordingStarted = true;
                                countDownTimer.start();
                            }

                            // Count frames only once the liveness action is done
                            if(isBlinkAndSmile) frameCounter++;

                            // Once captureComplete is set, later frames neither start recordings
                            // nor store bitmaps.
                            if (!captureComplete) {

                                // Starts at most one take per reset. The prompt shows whether the
                                // liveness action is still awaited (smile prompt) or already done.
                                if (!recordingVideo) {
                                    startRecording();
                                    Log.d(tag, "Frame counter Recording Again" );
                                    Log.d(tag, "isBlinkAndSmile " + isBlinkAndSmile+" with framecounter"+frameCounter);
                                    Runnable promptUpdate = isBlinkAndSmile
                                            ? this::showBlinkAndSmilePrompt
                                            : this::showSmilePrompt;
                                    runOnUiThread(promptUpdate);
                                }

                                            // Frames are stored only after the liveness action, so
                                            // the stored frames match the counted ones.
                                            if (frameBitmap != null && isBlinkAndSmile) {

                                                if(storeRawFrames) frameBitmaps.add(frameBitmap);
                                                else analyzedFrames.add(new FrameBitmap(frameBitmap, frame.getRotationToUser()));

                                            }

                                // Stop recording once enough frames are collected
                                if (frameCounter >= maxFrames) {
                                    // The timer is cancelled first so its onFinish cannot also act
                                    // on this capture. captureComplete must be set before
                                    // stopRecording so that onVideoTaken treats the take as the
                                    // final one.
                                    countDownTimer.cancel();
                                    frameBitmaps.clear();
                                    Log.d(tag, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                                    runOnUiThread(FaceLivenessMatchingHMS.this::hideOverlay);
                                    Log.d(tag, "Frame counter Recording Stopped" );
                                    recordingVideo = false;
                                    captureComplete = true;
                                    stopRecording();
                                }
                            }
                        } else {
                            // Prompt the user based on the head direction
                            String statusText = getString(StringRes.headNotAligned);
                            // NORMAL, and any direction not listed, keeps the generic not-aligned
                            // message.
                            switch(headDirection){

                                case LEFT:
                                    statusText = getString(StringRes.headLeft);
                                    break;
                                case RIGHT:
                                    statusText = getString(StringRes.headRight);
                                    break;
                                case UPWARD:
                                    statusText = getString(StringRes.headUpward);
                                    break;
                                case DOWNWARD:
                                    statusText = getString(StringRes.headDownward);
                                    break;

                            }
                            final String finalStatusText = statusText;
                            FaceLivenessMatchingHMS.this.runOnUiThread(() -> showStatusMessage(finalStatusText));

                            // A misaligned head cancels the countdown and ends the current take.
                            // Because captureComplete is still false, onVideoTaken resets the
                            // state and recording starts again when the head is aligned.
                            resetRecordingState();

                            stopRecording();
                        }
                    }
                    else {


                        // Any frame that is not in position discards progress: the count, the raw
                        // frames and the current take.
                        frameCounter = 0;
                        frameBitmaps.clear();

                        String logMessage = "Face Outside";

                        // NOT_IN_CENTER reaches the default branch, which only extends the log
                        // text and leaves the instruction unchanged.
                        switch (faceLocation) {
                            case NONE:
                                logMessage += "- no face";
                                runOnUiThread(new NoFaceRunnable(this));
                                break;
                            case NOT_IN_POSITION:
                                logMessage += "- both fail";
                                runOnUiThread(new NotInPositionRunnable(this));
                                break;
                            case TOO_LARGE:
                                logMessage += "- big box fail";
                                runOnUiThread(new TooLargeRunnable(this));
                                break;
                            case TOO_SMALL:
                                logMessage += "- small box fail";
                                runOnUiThread(new TooSmallRunnable(this));
                                break;
                            default:
                                logMessage += "- default case ";
                                break;
                        }
                        Log.d(tag, logMessage);
                        runOnUiThread(this::showIdleIcon);
                        stopRecording();
                        resetRecordingState();


                    }
                }

            } catch (Exception frameException) {
                // Any analysis failure resets both the recording state and the capture state, so
                // the next frame starts from scratch.
                Log.e("ML Frame: ", String.valueOf(frameException.getMessage()));
                runOnUiThread(FaceLivenessMatchingHMS.this::hideOverlayOnError);
                resetRecordingState();
                stopRecording();
                resetState();
            }
            // Logs the milliseconds since the previous processed frame, then releases processing
            // so the next frame can be analyzed.
            long systemTime = System.nanoTime() - lastFrameTime;
            Log.d(tag, "System Time: " + (systemTime / 1000000));
            lastFrameTime = System.nanoTime();
            processing = false;


        }

    }

    /**
     * Shown when the capture has finished and the upload path begins.
     */
    private void showFinishingPrompt() {

        instructionText.setText(StringRes.recordingFinished);
        overlayLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Encodes analyzedFrames into video_converted.mp4 in the app's external files directory, then
     * uploads. Encoding and the upload that follows run only when exportVideo is set.
     */
    private void convertVideo(VideoResult result) {

        long startExtractTime = System.currentTimeMillis();
        if(exportVideo) {
            showProgress("", getString(StringRes.convertingVideo));
            videoConverter.encode(analyzedFrames, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new EncodeCallback() {
                @Override
                public void onResult(String s) {

                    // Only the exact string "success" selects the encoded file; any other result
                    // is logged and the camera's own recording is used instead.
                    isUsingExtractedVideo = (s.equals("success"));

                    hideProgressDialog();

                    if(!s.equals("success")) Log.e("faceImage", s);

                    Log.d("faceImage", "Elapsed time: " + (System.currentTimeMillis() - startExtractTime));

                    // Runs whatever the encoding outcome was; isUsingExtractedVideo decides which
                    // file is sent.
                    uploadVideoFile(result);

                }
            });

        }

    }

    /**
     * Each of these runnables holds the activity and sets one instruction text. They are posted
     * with runOnUiThread from frame processing.
     */
    class NoFaceRunnable implements Runnable {
        final FaceLivenessMatchingHMS owner;
        NoFaceRunnable(FaceLivenessMatchingHMS outer) { this.owner = outer; }
        @Override
        public void run() {
            FaceLivenessMatchingHMS f = this.owner;
            f.instructionText.setText(StringRes.defaultPrompt);
        }
    }

    class NotInPositionRunnable implements Runnable {

        final FaceLivenessMatchingHMS owner;

        NotInPositionRunnable(FaceLivenessMatchingHMS outer) { this.owner = outer; }

        @Override
        public void run() {
            FaceLivenessMatchingHMS f = this.owner;
            f.instructionText.setText(StringRes.defaultPrompt);
        }
    }

    class TooLargeRunnable implements Runnable {

        final FaceLivenessMatchingHMS owner;

        TooLargeRunnable(FaceLivenessMatchingHMS outer) { this.owner = outer; }

        @Override
        public void run() {
            FaceLivenessMatchingHMS f = this.owner;
            f.instructionText.setText(StringRes.faceTooLarge);
        }
    }

    class TooSmallRunnable implements Runnable {

        final FaceLivenessMatchingHMS owner;

        TooSmallRunnable(FaceLivenessMatchingHMS outer) { this.owner = outer; }

        @Override
        public void run() {
            FaceLivenessMatchingHMS f = this.owner;
            f.instructionText.setText(StringRes.faceTooSmall);
        }

    }

    private void showDefaultPrompt() {
        instructionText.setText(StringRes.defaultPrompt);
    }

    private void showPreview(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
    }

    private void showBlinkAndSmilePrompt() {
        instructionText.setText(StringRes.blinkAndSmilePrompt);
        iconImage.setImageResource(DrawableRes.promptIcon);
    }

    private void showSmilePrompt() {
        instructionText.setText(StringRes.smilePrompt);
        iconImage.setImageResource(DrawableRes.promptIcon);
    }

    private void hideOverlay() {

        overlayLayout.setVisibility(View.INVISIBLE);

    }

    private void showStatusMessage(String statusMessage) {

        instructionText.setText(statusMessage);
        overlayLayout.setVisibility(View.INVISIBLE);
        iconImage.setImageResource(DrawableRes.idleIcon);

    }

    private void showIdleIcon() {
        overlayLayout.setVisibility(View.INVISIBLE);
        iconImage.setImageResource(DrawableRes.idleIcon);
    }

    private void hideOverlayOnError() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Edges count as inside, so a box that exactly matches outer passes.
     */
    private boolean isInside(Rect inner, Rect outer) {
        return outer.top <= inner.top && outer.left <= inner.left && outer.right >= inner.right
                && outer.bottom >= inner.bottom;
    }

    /**
     * Sends the recording to EkycSdk.client.checkLiveness. If the client is not ready it returns
     * an error result instead and nothing is uploaded.
     */
    private void uploadVideoFile(VideoResult result) {

        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.sessionError));
            return;
        }

        showProgress("", getString(StringRes.uploading));
        File videoFile = result.getFile();

        // The encoded video replaces the camera recording only when encoding succeeded in
        // convertVideo.
        if(exportVideo && isUsingExtractedVideo) {

            Log.d("faceImage", "Use the extracted video");
            videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");

        }

        // onSuccess picks the file with the same rule as above, so videoPath names the file that
        // was actually sent.
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onError(Exception e) {
                hideProgressDialog();
                returnErrorResult(e.getMessage());
            }

            @Override
            public void onSuccess(Object output) {
                hideProgressDialog();
                matchingResult = (String) output;
                File videoFile = result.getFile();
                if(exportVideo && isUsingExtractedVideo) {

                    Log.d("faceImage", "Use the extracted video");
                    videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");

                }
                // matchingResult keeps the server output as it came; livenessResult is that output
                // with a videoPath field added.
                livenessResult = EkycSdk.appendField(matchingResult, "videoPath", videoFile.getAbsolutePath());
                sendResult();
            }
        };

        try {

            // The third argument is true only when the encoded video is the file being sent.
            EkycSdk.client.checkLiveness(videoFile, exportFace, exportVideo && isUsingExtractedVideo, getSdkInfo()).setCallback(callback).execute();

        } catch (Exception e) {

            returnErrorResult(e.getMessage());

        }

    }

    /**
     * Uploads the selected middle frames together with the recorded video.
     */
    private void uploadMiddleFrames(VideoResult result) {

        // Same readiness check as uploadVideoFile: with no ready client, an error result is
        // returned and no upload happens.
        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.sessionError));
            return;
        }

        showProgress("", getString(StringRes.uploading));

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onError(Exception e) {
                hideProgressDialog();
                returnErrorResult(e.getMessage());
            }

            @Override
            public void onSuccess(Object output) {
                hideProgressDialog();
                matchingResult = (String) output;
                livenessResult = EkycSdk.appendField(matchingResult, "videoPath", result.getFile().getAbsolutePath());
                sendResult();
            }
        };

        try {
            // Sends the three selected frames along with the camera's own recording file.
            EkycSdk.client.matchFace(middleFrames, result.getFile()).setCallback(callback).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }

    /**
     * Acts only after onVideoTaken has set recordingDone. The raw-frame path runs on the calling
     * thread, while encoding runs on a new thread that then calls uploadVideoFile.
     */
    private void onRecordingFinished(VideoResult result) {

        if(recordingDone) {

            Log.d(tag, "onFinishRecord");

            runOnUiThread(this::showFinishingPrompt);

            if(storeRawFrames) {

                selectMiddleFrames();
                uploadMiddleFrames(result); }
            else {

                new Thread(() -> convertVideo(result)).start();

            }

        }

    }

    /**
     * Cancels the countdown and clears raw frames. Clearing recordingStarted lets the next
     * in-position frame start the countdown again. The processing and recording flags are left to
     * resetState.
     */
    private void resetRecordingState() {
        countDownTimer.cancel();
        frameBitmaps.clear();
        recordingStarted = false;
    }

    /**
     * faceAligned is written by checkFacePosition and read by onFrameAvailable. isBlinkAndSmile is
     * true from the start when active liveness is off. captureComplete, once set, is not cleared
     * by either reset method.
     */
    private boolean faceAligned = false,
            isBlinkAndSmile = false,
            captureComplete = false,
            recordingStarted = false;

    boolean exportFace;

    List<Bitmap> middleFrames = new ArrayList<>();

    /**
     * By default the encoded-video path is used, and raw frames are not kept.
     */
    private boolean exportVideo = true, storeRawFrames = false;

    /**
     * Frames kept with their rotation for VideoEncoder when storeRawFrames is off; resetState
     * clears them.
     */
    private List<FrameBitmap> analyzedFrames = new ArrayList<>();

    private VideoEncoder videoConverter = new VideoEncoder();

    boolean activeLiveness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.faceLivenessMatching);
        view = findViewById(ViewIdRes.rootView);

        if (!EkycSdk.client.isReady()) {

            returnErrorResult("Invalid session");
            return;

        }

        Intent extras = this.getIntent();
        exportFace = extras.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = extras.getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // Without active liveness, the smile step is considered done from the start, so frames are
        // counted as soon as the face is aligned and in position.
        isBlinkAndSmile = !activeLiveness;

        // Camera, views, countdown and paints are set up now when both permissions are already
        // held, else in onRequestPermissionsResult once they are granted. The lifecycle methods
        // check for a null cameraView.
        if (EkycSdk.hasPermissions(context, requiredPermissions)) {

            initCamera();
            initViews();
            initCountdown();

            initPaints();

        } else {

            ActivityCompat.requestPermissions(this, requiredPermissions, 10);

        }

    }

    /**
     * A 3-second timer with 1-second ticks that do nothing. If it finishes with no counted frames,
     * only recordingStarted is cleared. If any frames were counted, the capture is marked complete
     * and the take is stopped, so a run shorter than maxFrames still ends the capture.
     */
    void initCountdown() {

        countDownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished){

            }

            @Override
            public void onFinish() {
                Log.d(tag, "CountDownTimer - onFinish");

                if(frameCounter == 0) {
                    recordingStarted = false;
                } else if(frameCounter > 0) {
                    captureComplete = true;
                    stopRecording();
                }

                // Stops the take and cancels the timer only when the count is above maxFrames and
                // recordingDone is already set.
                if(frameCounter > maxFrames && recordingDone) {
                    Log.d(tag, "Force Video Submission");
                    stopRecording();
                    countDownTimer.cancel();
                }

            }
        };

    }

    /**
     * Finds the views, shows the default prompt and hides the capture button.
     */
    void initViews()  {

        instructionText = findViewById(ViewIdRes.instructionText);

        titleText = findViewById(ViewIdRes.titleText);
        captureButton = findViewById(ViewIdRes.captureButton);
        overlayLayout = findViewById(ViewIdRes.overlayLayout);
        iconImage = findViewById(ViewIdRes.iconImage);
        previewImage = findViewById(ViewIdRes.previewImage);

        instructionText.setText(StringRes.defaultPrompt);
        captureButton.setVisibility(View.GONE);

    }

    /**
     * Does nothing unless a video is being taken, so callers can call it on every path.
     */
    void stopRecording() {

        if(cameraView.isTakingVideo()) {
            Log.d(tag, "stopVideo");
            cameraView.stopVideo();
        }

    }

    /**
     * Skips the call if a take is already requested or running. Each take is written to video.mp4
     * in the app's external files directory.
     */
    void startRecording() {

        if (!recordingVideo) {

            Log.d(tag, "takeVideo");

            // Set before the camera call, so frames that arrive before the camera reports
            // recording do not request another take.
            recordingVideo = true;

                    if (!cameraView.isTakingVideo()) {

                        cameraView.takeVideo(new File(getExternalFilesDir(null), "video.mp4"));

                    }

                }

    }

    /**
     * Sets up the CameraView and its listeners and builds the face analyzer; it must run before
     * any frame arrives, since onFrameAvailable uses faceDetector.
     */
    void initCamera() {

        cameraView = findViewById(ViewIdRes.cameraView);

        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(parseCameraFacing(cameraFacing));
        cameraView.setMode(Mode.VIDEO);
        cameraView.addFrameProcessor(createFrameListener());
        cameraView.addCameraListener(new CameraListener() {


            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);

                Log.d(tag, "CameraView - onVideoTaken");


                // Only a take that ends after captureComplete is final. Any other end, such as a
                // misaligned head or a face leaving position, restarts the flow through
                // resetState.
                if(captureComplete) {

                    Log.d(tag, "CameraView - Success");

                    // Removing the processors stops frame analysis, so no new take can start while
                    // the upload runs.
                    cameraView.clearFrameProcessors();
                    takenVideo = result;

                    frameCounter = 0;

                    recordingDone = true;

                    onRecordingFinished(result);

                } else {

                    Log.d(tag, "CameraView - Restart");
                    resetState();

                }

            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();

                Log.d(tag, "CameraView - onVideoRecordingStart");

                // Shows the overlay once the camera reports that recording has started.
                if(overlayLayout.getVisibility() != View.VISIBLE) {
                    runOnUiThread(() -> showOverlayView());
                }

            }

            // A camera error clears every piece of capture state and hides the overlay.
            @Override
            public void onCameraError(CameraException exception) {

                Log.d(tag, "CameraView - onCameraError");

                runOnUiThread(() -> hideOverlayView());
                resetRecordingState();
                stopRecording();
                resetState();

            }

            @Override
            public void onPictureTaken(com.otaliastudios.cameraview.PictureResult result)
            {

            }

            private void showOverlayView() {

                overlayLayout.setVisibility(View.VISIBLE);

            }

            private void hideOverlayView() {

                overlayLayout.setVisibility(View.INVISIBLE);

            }

        });

        initDetector();

    }

    /**
     * Builds the HMS face analyzer once; every frame in onFrameAvailable uses this one instance.
     */
    void initDetector() {
        MLFaceAnalyzerSetting highAccuracyOpts = new MLFaceAnalyzerSetting.Factory()
                .setFeatureType(1)
                .setKeyPointType(1)
                .setKeyPointType(132)
                .setShapeType(2)
                .setTracingAllowed(true, 1)
                .setPerformanceType(2)
                .setPoseDisabled(true)
                .create();

        faceDetector = MLAnalyzerFactory.getInstance().getFaceAnalyzer(highAccuracyOpts);
    }

    /**
     * Copies three consecutive frames from frameBitmaps into middleFrames, starting one index
     * before the middle position. With 10 frames, middle is 5, startPoint is 4, and indices 3, 4
     * and 5 are taken.
     */
    void selectMiddleFrames() {

        int middle = (int) Math.ceil((float) (frameBitmaps.size() / 2));
        int startPoint = middle - 1;

        try {
            int count = 0;

            while (count < 3) {

                middleFrames.add(frameBitmaps.get(startPoint - 1));
                startPoint++;
                count++;

            }

        } catch (Exception e) {
            // Reached when the list is too short for the indices above; for example, an empty list
            // asks for index -2.
            returnErrorResult("Error on retrieving the middle three second image");
        }

    }

    /**
     * Scales X to the view width and mirrors it, so a point at frame X 0 lands on the right edge
     * of the view.
     */
    public float mapToViewX(float coordX) {
        coordX = viewWidth - scaleToViewX(coordX);
        return coordX;
    }

    public float mapToViewY(float coordY) {
        coordY = scaleToViewY(coordY);
        return coordY;
    }

    /**
     * Pairs the view width with the frame height, and scaleToViewY pairs the view height with the
     * frame width. Each call also stores the factor in scaleX or scaleY.
     */
    public float scaleToViewX(float value) {
        scaleX = (float) viewWidth / frameHeight;
        return value * scaleX;
    }

    public float scaleToViewY(float value) {
        scaleY = (float) viewHeight / frameWidth;
        return value * scaleY;
    }

    /**
     * Stroke-only paints for the debug drawing: red for the guide boxes, blue for a face out of
     * position, green for a face in position.
     */
    void initPaints() {
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2.0f);

        notInPositionPaint.setAntiAlias(true);
        notInPositionPaint.setColor(Color.BLUE);
        notInPositionPaint.setStyle(Paint.Style.STROKE);
        notInPositionPaint.setStrokeWidth(2.0f);

        inPositionPaint.setAntiAlias(true);
        inPositionPaint.setColor(Color.GREEN);
        inPositionPaint.setStyle(Paint.Style.STROKE);
        inPositionPaint.setStrokeWidth(2.0f);

        centerPaint.setAntiAlias(true);
        centerPaint.setColor(Color.YELLOW);
        centerPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setStrokeWidth(4.0f);
    }

    /**
     * Clears the processing and recording flags, the frame count and the frames kept for encoding,
     * so the next in-position frame starts a new take. The prompt is reset on the UI thread
     * because callers include the frame and camera callbacks.
     */
    void resetState() {
        Log.d(tag, "reset");
        processing = false;
        recordingVideo = false;
        recordingDone = false;
        frameCounter = 0;
        analyzedFrames.clear();
        // use ui thread
        runOnUiThread(this::showDefaultPrompt);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cameraView stays null when permissions were never granted, so each lifecycle method
        // checks for null before using it.
        if (cameraView != null) {
            cameraView.destroy();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 10 comes from onCreate: once both permissions are granted, the setup it
        // skipped runs here, and onResume then opens the camera.
        if (requestCode != 10) {
            return;
        }
        try {
            if (!EkycSdk.hasPermissions(context, requiredPermissions)) {
                returnErrorResult("Missing Camera & Record Audio Permissions");
                return;
            }
            initCamera();
            initViews();
            initCountdown();
            initPaints();
        } catch (Exception e) {
            e.printStackTrace();
            returnErrorResult("Failed getting permissions, please try again");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.open();
        }
    }

    /**
     * Both values are inserted without quotes, so each must already be a valid JSON value for the
     * combined string to parse.
     */
    void sendResult() {

        String resultJSON = String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult);
        returnSuccessResult(resultJSON);

    }
}
