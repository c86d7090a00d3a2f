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

import app.camera.BaseLocationActivity;

import callback.ResultCallback;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.google.mlkit.vision.common.InputImage;

import com.google.mlkit.vision.face.Face;

import resources.DrawableRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.ViewIdRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.FrameBitmap;

import com.google.android.gms.tasks.Tasks;

/**
 * Main UI for FaceID Automatic Capture, using auto-detect inside the position
 */

public class FaceLivenessMatchingAuto extends BaseLocationActivity {

    CameraView cameraView;
    /**
     * Raw string from the SDK's success callback; showResult inserts it unquoted into a JSON
     * object, so it is expected to be JSON text itself.
     */
    String matchingResult;
    /**
     * matchingResult with a videoPath field added by EkycSdk.appendField, pointing at the file
     * that was matched or uploaded.
     */
    String livenessResult;
    RelativeLayout overlayLayout;
    TextView messageText;
    TextView subMessageText;
    Button retryButton;
    VideoResult recordedVideo;
    ImageView statusIcon;
    ImageView previewImage;
    /**
     * When true, analyzeFrame logs geometry and draws the face box and both guide boxes onto a
     * bitmap shown in previewImage.
     */
    boolean debug = false;
    /**
     * Set while onFrame holds a frame; frames arriving meanwhile are dropped, not queued. Cleared
     * at the end of onFrame and by resetState.
     */
    Boolean isProcessing = false;
    /**
     * True from startVideo until the frame limit is hit or resetState runs; keeps onFrame from
     * calling startVideo on every accepted frame.
     */
    Boolean isRecording = false;
    Boolean isFinished = false;
    /**
     * Set once onVideoTaken accepts a recording; after that onFrame ignores frames and startVideo
     * refuses until resetState clears it.
     */
    Boolean isStopped = false;
    /**
     * Bitmaps for the in-memory finish path; selectMiddleFrames reads from here. Cleared whenever
     * an attempt is abandoned.
     */
    List<Bitmap> frames = new ArrayList<>();
    /**
     * Frames picked by selectMiddleFrames and sent to matchFace.
     */
    List<Bitmap> middleFrames = new ArrayList<>();
    final int minFrameSize = 3;
    int frameSkip = 3;
    final int maxFrameSize = 3;
    int frameStep = 3;
    /**
     * nanoTime of the last finished onFrame, used only for the per-frame timing log.
     */
    long lastFrameTime = System.nanoTime();
    /**
     * Stroke paints configured in initPaints; red, blue and green are used by the debug drawing in
     * analyzeFrame.
     */
    final Paint redPaint = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();
    FaceDetector detector;
    float scaleFactor = -1;
    /**
     * Raw frame size, updated on every frame before the busy check. scaleX divides by frameHeight
     * and scaleY by frameWidth, treating the frame as turned a quarter turn against the portrait
     * preview.
     */
    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * Short and long sides of cameraView, refreshed in analyzeFrame whatever the view's current
     * orientation.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    /**
     * Last ratios computed by scaleX and scaleY; each call recomputes them from the current sizes.
     */
    float scaleX = 1;
    float scaleY = 1;
    /**
     * True only when the last analyzed face had a straight head pose; onFrame records only while
     * this is set.
     */
    private boolean faceDetected;
    /**
     * Both must be granted before setupCamera runs; checked in onCreate and again after the
     * request with code 10.
     */
    private final String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /**
     * Overwritten from the CAMERA_FACING extra in onCreate before setupCamera passes it to
     * parseCameraFacing.
     */
    private String cameraFacing = "FRONT";
    private int detectorMode = 1;
    /**
     * Counted frames needed to end a recording early; at 60, onFrame cancels the timer and stops
     * the video.
     */
    private int requiredFrames = 60;
    /**
     * Counts frames that are straight, in position and past the gesture check. A bad pose, any
     * position other than IN_POSITION, resetState or an accepted video sets it back to 0, so it
     * measures a run of consecutive good frames.
     */
    private int frameCounter = 0;
    /**
     * Read from the EXPORT_FACE extra and passed unchanged to checkLiveness.
     */
    boolean exportFace;
    /**
     * Set by analyzeFrame from the Euler angles; onFrame turns it into a head-turn hint.
     */
    private HeadDirection headDirection = HeadDirection.NORMAL;
    /**
     * Both eye-open probabilities must stay below this, and smiling above openEyeThreshold, for the
     * eye check to pass.
     */
    private final Float closedEyeThreshold = 0.4f;
    private final Float openEyeThreshold = 0.3f;
    /**
     * Read from ACTIVATE_ACTIVE_LIVENESS; passiveLiveness starts as its negation.
     */
    boolean activeLiveness;
    /**
     * While false, no frame is counted or stored; analyzeFrame sets it true the first time a
     * straight face smiles with both eyes below closedEyeThreshold. It is set false only in
     * onCreate, so the gesture is needed once per activity.
     */
    private boolean passiveLiveness = false;
    /**
     * Three-second timer built in initTimer, started on the first in-position frame of an attempt
     * and cancelled by resetRecording or the frame limit.
     */
    CountDownTimer recordTimer;
    private core.BitmapConverter bitmapConverter = new core.BitmapConverter();
    /**
     * Keeps recordTimer.start to once per attempt; cleared by resetRecording and by the timer when
     * it ends with no counted frames.
     */
    private boolean recordingStarted = false;
    /**
     * Read by onVideoTaken: true accepts the video, false restarts the attempt. Set by the frame
     * limit or by the timer.
     */
    private boolean recordingDone = false;
    /**
     * Set when frameCounter reaches requiredFrames, so a later timer onFinish does nothing.
     */
    private boolean videoLimitReached = false;
    /**
     * When true, the stored frames are encoded to video_converted.mp4, and that file replaces the
     * camera's video in the upload if encoding reported success.
     */
    private boolean convertEnabled = true;
    /**
     * Chooses the finish path: true matches frames held in memory, false encodes frameBuffer and
     * runs the liveness upload.
     */
    private boolean useMemoryFrames = false;
    /**
     * Written by ConvertCallback: true only when the encoder answered "success".
     */
    private boolean extractionSuccess = false;

    /**
     * Each bitmap is stored with frame.getRotationToUser() of its frame. resetState clears it, so a
     * restarted attempt encodes only its own frames.
     */
    private List<FrameBitmap> frameBuffer = new ArrayList<>();

    private core.VideoEncoder videoConverter = new core.VideoEncoder();

    /**
     * Returns 0 when user_rect is neither taller nor wider than reference_rect, 1 when exactly one
     * of the two holds and 2 when both do; equal sizes do not count as bigger. Example: a 360x731
     * face against a 540x439 small box is taller but not wider, giving 1.
     */
    private int compareRectSize(Rect user_rect, Rect reference_rect) {
        boolean bigHeight = (user_rect.bottom - user_rect.top) > (reference_rect.bottom - reference_rect.top);
        boolean bigWidth = (user_rect.right - user_rect.left) > (reference_rect.right - reference_rect.left);

        if (!bigHeight && !bigWidth) {
            return 0;
        } else if (!bigHeight || !bigWidth) {
            return 1;
        }
        return 2;
    }

    /**
     * Grades the widest detected face and also updates shared state: faceDetected, headDirection,
     * frameCounter, previewWidth/previewHeight and possibly passiveLiveness. An empty list returns
     * NONE before any of that happens.
     */
    private FacePosition analyzeFrame(List<Face> faces, InputImage frame) {
        FacePosition state = FacePosition.NONE;

        if (faces.size() <= 0) {
            return state;
        }

        // The long side is taken as the height so the guide boxes are portrait-shaped whichever
        // way the view reports its size.
        int previewHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int previewWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());
        float previewRatio = (float) previewHeight / (float) previewWidth;
        if (debug) {
            Log.e("frameAnalyze", "CAMERA VIEW HEIGHT: " + String.valueOf(previewHeight));
            Log.e("frameAnalyze", "CAMERA VIEW WIDTH: " + String.valueOf(previewWidth));
            Log.e("frameAnalyze", "CAMERA VIEW RATIO: " + String.valueOf(previewRatio));
        }

        this.previewHeight = previewHeight;
        this.previewWidth = previewWidth;

        // Screens at least twice as tall as wide get a shorter inner box (7/16 to 10/16 of the
        // height) than others (6/16 to 11/16). Example: 1080x2340 gives a ratio of 2.17, so 7 and
        // 10.
        int winTopRatio = previewRatio < 2.0f ? 6 : 7;
        int winBottomRatio = previewRatio < 2.0f ? 11 : 10;

        if (debug) {
            Log.e("frameAnalyze", "Top ratio " + String.valueOf(winTopRatio));
            Log.e("frameAnalyze", "Bottom ratio " + String.valueOf(winBottomRatio));
        }

        // The face box must lie inside bigRect (50 px side margins, 2/16 to 15/16 of the height)
        // and must cover smallRect (the middle half of the width). For 1080x2340 with integer
        // division, bigRect is (50, 292, 1030, 2193) and smallRect is (270, 1023, 810, 1462).
        Rect bigRect = new Rect(50, previewHeight * 2 / 16, previewWidth - 50, previewHeight * 15 / 16);
        Rect smallRect = new Rect(previewWidth * 4 / 16, previewHeight * winTopRatio / 16, previewWidth * 12 / 16, previewHeight * winBottomRatio / 16);

        Face face = null;

        // Keeps the face with the widest bounding box; the first face seeds the choice and ties
        // keep the earlier face.
        for (Face f : faces) {
            if (face == null) {
                face = f;
            }

            if (f.getBoundingBox().width() > face.getBoundingBox().width()) {
                face = f;
            }
        }

        // The face counts as straight only when X is in (-10, 20), Y is in [-12.5, 12.5] and
        // Z is in [-7.5, 7.5]. Any other value zeroes frameCounter.
        if (face.getHeadEulerAngleX() > -10 && face.getHeadEulerAngleX() < 20 && face.getHeadEulerAngleY() >= -12.5 && face.getHeadEulerAngleY() <= 12.5 && face.getHeadEulerAngleZ() >= -7.5 && face.getHeadEulerAngleZ() <= 7.5) {
            faceDetected = true;
            headDirection = HeadDirection.NORMAL;

            // The gesture check runs only until it is passed: smile above openEyeThreshold with
            // both eyes below closedEyeThreshold. Passing also stops any running video; with
            // recordingDone not yet set, onVideoTaken restarts through resetState and the next
            // good frame begins a fresh recording.
            if (!passiveLiveness) {
                if (face.getSmilingProbability() > openEyeThreshold && face.getLeftEyeOpenProbability() < closedEyeThreshold && face.getRightEyeOpenProbability() < closedEyeThreshold) {
                    passiveLiveness = true;
                    stopVideo();
                }
            }

            // In the default mode passiveLiveness is already true, so counting begins with the
            // first straight face.
            if (passiveLiveness) {
                frameCounter++;
            }
        } else if (face.getHeadEulerAngleX() <= -10) {
            headDirection = HeadDirection.DOWNWARD;
            frameCounter = 0;
            faceDetected = false;
        } else if (face.getHeadEulerAngleX() >= 20) {
            headDirection = HeadDirection.UPWARD;
            frameCounter = 0;
            faceDetected = false;
        } else if (face.getHeadEulerAngleY() < -12.5) {
            headDirection = HeadDirection.LEFT;
            frameCounter = 0;
            faceDetected = false;
        } else if (face.getHeadEulerAngleY() > 12.5) {
            headDirection = HeadDirection.RIGHT;
            frameCounter = 0;
            faceDetected = false;
        } else {
            // Reached only when the Z roll is outside ±7.5; headDirection keeps its previous
            // value.
            frameCounter = 0;
            faceDetected = false;
        }

        Log.d(tag, "Frame counter : " + frameCounter);

        // Blank overlay the size of the preview; it is drawn on and shown only in debug mode.
        Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The detector's box is scaled from frame to preview pixels on each axis and flipped
        // horizontally. Example: frame 640x480, preview 1080x2340, box centre (200, 320), size
        // 160x200. scaleX 2.25 and scaleY 3.65625 give centre (630, 1170) and half-sizes 180 by
        // 365.6, so faceRect is (450, 804, 810, 1535).
        float left = mirrorX(face.getBoundingBox().centerX());
        float top = mapY(face.getBoundingBox().centerY());

        float width = scaleX(face.getBoundingBox().width() / 2.0f);
        float height = scaleY(face.getBoundingBox().height() / 2.0f);

        Rect faceRect = new Rect((int) (left - width), (int) (top - height), (int) (left + width), (int) (top + height));

        // The argument order differs: the first test puts the face inside bigRect, the second puts
        // smallRect inside the face. In the example the face fits bigRect, but its left edge at
        // 450 is right of smallRect's 270, so only bigFace holds.
        boolean bigFace = isRectInside(faceRect, bigRect);
        boolean smallFace = isRectInside(smallRect, faceRect);
        int bigIndicator = compareRectSize(faceRect, bigRect);
        int smallIndicator = compareRectSize(faceRect, smallRect);

        if (debug) {
            Log.e(tag, "----DEBUGGING LOG START----");
            Log.e(tag, "BIG BOX's RECT: " + bigRect.top + " " + bigRect.bottom + " " + bigRect.left + " " + bigRect.right);
            Log.e(tag, "FACE's RECT: " + faceRect.top + " " + faceRect.bottom + " " + faceRect.left + " " + faceRect.right);
            Log.e(tag, "SMALL BOX's RECT: " + smallRect.top + " " + smallRect.bottom + " " + smallRect.left + " " + smallRect.right);
            Log.e(tag, "WITHIN BIG BOX ? " + (bigFace ? "YES" : "NO"));
            Log.e(tag, "WITHIN SMALL BOX ? " + (smallFace ? "YES" : "NO"));
        }

        if (bigFace && smallFace) {
            state = FacePosition.IN_POSITION;
        } else if (bigFace || smallFace) {
            if (debug) {
                Log.e(tag, "BIG BOX INDICATOR : " + bigIndicator);
                Log.e(tag, "SMALL BOX INDICATOR : " + smallIndicator);
            }

            // When only one containment holds, the size indicators choose the hint. bigIndicator 0
            // with smallIndicator 2 means the size is right but the face is off-centre. In the
            // example bigIndicator is 0 and smallIndicator is 1 (taller than 439 but narrower than
            // 540), so the result is TOO_SMALL.
            if (bigIndicator == 0 && smallIndicator == 2) {
                if (!bigFace) {
                    getOffsetEdge(faceRect, bigRect);
                } else {
                    getOffsetEdge(smallRect, faceRect);
                }

                state = FacePosition.NOT_IN_CENTER;
            } else if (bigIndicator == 2 || bigIndicator == 1) {
                state = FacePosition.TOO_LARGE;
            } else if (smallIndicator == 0 || smallIndicator == 1) {
                state = FacePosition.TOO_SMALL;
            }
            // Any partial fit breaks the run of counted frames.
            frameCounter = 0;
        } else {
            state = FacePosition.NOT_IN_POSITION;
            frameCounter = 0;
        }

        // The ImageView update is posted to the UI thread, since analyzeFrame runs inside the
        // frame callback.
        if (debug) {
            canvas.drawRect(faceRect, (state == FacePosition.IN_POSITION) ? greenPaint : bluePaint);
            canvas.drawRect(bigRect, redPaint);
            canvas.drawRect(smallRect, redPaint);
            activity.runOnUiThread(() -> showDebugBitmap(bitmap));
            Log.e(tag, "----DEBUGGING LOG END----");
        }

        return state;
    }

    /**
     * Wraps onFrame as the listener registered through cameraView.addFrameProcessor().
     */
    private FrameProcessor createFrameListener() {
        return frame -> onFrame(frame);
    }

    /**
     * Built at the end of setupCamera and closed in onDestroy; onFrame submits every accepted
     * frame to it.
     */
    private void createDetector() {
        detector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setPerformanceMode(detectorMode)
                .setClassificationMode(2)
                .build());
    }

    private void showDebugBitmap(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
    }

    /**
     * Shown once the gesture has been passed; showPromptUi shows the gesture prompt instead. Both
     * keep the valid-frame icon.
     */
    private void showFaceInPositionUi() {
        messageText.setText(resources.StringRes.hold_still);
        statusIcon.setImageResource(resources.DrawableRes.frame_valid);
    }

    private void showPromptUi() {
        messageText.setText(resources.StringRes.liveness_action);
        statusIcon.setImageResource(resources.DrawableRes.frame_valid);
    }

    private void hideOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    private void showErrorMessage(String errorMessage) {
        messageText.setText(errorMessage);
        overlayLayout.setVisibility(View.INVISIBLE);
        statusIcon.setImageResource(DrawableRes.frame_invalid);
    }

    private void showErrorIcon() {
        overlayLayout.setVisibility(View.INVISIBLE);
        statusIcon.setImageResource(DrawableRes.frame_invalid);
    }

    private void hideFaceOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Frame-processor callback. Detection is awaited synchronously, so the callback returns only
     * after the face list is analyzed, and isProcessing drops frames that arrive meanwhile. The
     * result drives recording: start on a good frame, stop at the frame limit, reset on anything
     * else.
     */
    private void onFrame(Frame frame) {
        FacePosition state;
        Image image = null;
        InputImage faceFrame = null;
        Bitmap bitmap = null;

        if (debug) {
            Log.e(tag, "FRAME HEIGHT:" + frame.getSize().getHeight());
            Log.e(tag, "FRAME WIDTH: " + frame.getSize().getWidth());
        }

        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();

        // If another frame is running, or request to stop sending on going, skip.
        if (isProcessing || isStopped) {
            return;
        }
        isProcessing = true;

        // NV21 byte arrays and media Images are both wrapped for ML Kit with the same rotation,
        // and each also becomes a Bitmap for storage.
        if (frame.getDataClass() == byte[].class) {
            // 17 is the NV21 image format
            faceFrame = InputImage.fromByteArray((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotationToUser(), ImageFormat.NV21);

            bitmap = bitmapConverter.fromFrame(frame);
        } else {
            if (frame.getDataClass() == Image.class) {
                image = (Image) frame.getData();
                faceFrame = InputImage.fromMediaImage(image, frame.getRotationToUser());

                bitmap = bitmapConverter.fromImage(image);
            }
        }

        try {
            // Tasks.await blocks until ML Kit finishes; any detection or analysis failure is
            // caught below and fully resets the attempt.
            List<Face> list = Tasks.await(detector.process(faceFrame));
            state = analyzeFrame(list, faceFrame);

            // isStopped is read again because onVideoTaken may set it while detection was running.
            if (!isStopped) {
                if (state == FacePosition.IN_POSITION) {
                    if (faceDetected) {
                        // Only the first good frame of an attempt starts the timer; the timer
                        // later decides the outcome if the frame limit is not reached first.
                        if (!recordingStarted) {
                            Log.d(tag, "CameraView - Start Recording");
                            recordingStarted = true;
                            recordTimer.start();
                        }

                        if (!isRecording) {
                            startVideo();
                            // passiveLiveness selects the hold-still message once the gesture is
                            // done, and the gesture prompt before that.
                            runOnUiThread(passiveLiveness ? this::showFaceInPositionUi : this::showPromptUi);
                        }

                        // Frames are kept only after the gesture; frameBuffer stores each one with
                        // its rotation for the encoder.
                        if (bitmap != null && passiveLiveness) {
                            if (useMemoryFrames) {
                                frames.add(bitmap);
                            } else {
                                frameBuffer.add(new FrameBitmap(bitmap, frame.getRotationToUser()));
                            }
                        }

                        // Example: the 60th counted frame marks the recording done and stops it;
                        // the camera then calls onVideoTaken, which finishes instead of
                        // restarting.
                        if (frameCounter >= requiredFrames) {
                            videoLimitReached = true;
                            recordTimer.cancel();
                            frames.clear();
                            Log.d(tag, "CameraView - Stop Recording Video at Frame " + frameCounter);
                            runOnUiThread(this::hideOverlay);
                            isRecording = false;
                            recordingDone = true;
                            stopVideo();
                        }
                    } else {
                        // NORMAL, reached when only the roll is off, keeps the look-straight text.
                        String errorMessage = getString(StringRes.look_straight);

                        switch (headDirection) {
                            case LEFT:
                                errorMessage = getString(StringRes.head_left);
                                break;
                            case RIGHT:
                                errorMessage = getString(StringRes.head_right);
                                break;
                            case UPWARD:
                                errorMessage = getString(StringRes.head_up);
                                break;
                            case DOWNWARD:
                                errorMessage = getString(StringRes.head_down);
                                break;
                        }

                        String finalErrorMessage = errorMessage;
                        runOnUiThread(
                                () -> showErrorMessage(finalErrorMessage)
                        );

                        // Abandons the attempt: the timer is cancelled, memory frames are cleared
                        // and any running video is stopped, which onVideoTaken treats as a restart
                        // while recordingDone is unset.
                        resetRecording();
                        stopVideo();
                    }
                } else {
                    // Any position other than IN_POSITION discards the counted run and the held
                    // frames.
                    frameCounter = 0;
                    frames.clear();

                    String logMessage = "Face Outside";

                    switch (state) {
                        case NONE:
                            logMessage += "- no face";
                            runOnUiThread(new NoFaceMessageTask(FaceLivenessMatchingAuto.this));
                            break;
                        case NOT_IN_POSITION:
                            logMessage += "- both fail";
                            runOnUiThread(new NotInPositionMessageTask(FaceLivenessMatchingAuto.this));
                            break;
                        case TOO_LARGE:
                            logMessage += "- big box fail";
                            runOnUiThread(new TooLargeMessageTask(FaceLivenessMatchingAuto.this));
                            break;
                        case TOO_SMALL:
                            logMessage += "- small box fail";
                            runOnUiThread(new TooSmallMessageTask(FaceLivenessMatchingAuto.this));
                            break;
                        // NOT_IN_CENTER has no hint of its own; it only gets the error icon below.
                        default:
                            logMessage += "- default case ";
                            break;
                    }

                    Log.d(tag, logMessage);

                    runOnUiThread(() -> showErrorIcon());

                    resetRecording();
                    stopVideo();
                }
            }
        } catch (Exception e) {
            Log.d("Detector: ", String.valueOf(e.getMessage()));

            runOnUiThread(() -> hideFaceOverlay());

            resetRecording();
            stopVideo();
            resetState();
        }

        // Milliseconds since the previous frame finished.
        Log.d(tag, "System Time: " + ((System.nanoTime() - lastFrameTime) / (1000 * 1000)));
        lastFrameTime = System.nanoTime();
        isProcessing = false;
    }

    /**
     * Runs on the worker thread started by onRecordingFinished. The encoder writes frameBuffer to
     * video_converted.mp4 in the app's external files dir; ConvertCallback then records success
     * and starts uploadLivenessVideo, which keeps the camera's VideoResult as the fallback file.
     */
    private void convertAndFinish(com.otaliastudios.cameraview.VideoResult video) {
        long startTime = System.currentTimeMillis();

        if (convertEnabled) {
            showProgress("", getString(StringRes.converting_video));
            videoConverter.encode(frameBuffer, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new ConvertCallback(FaceLivenessMatchingAuto.this, startTime, video));
        }
    }

    private void showFinishingMessage() {
        messageText.setText(StringRes.recording_done);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    private void showSubmittingMessage() {
        messageText.setText(StringRes.fit_face_in_frame);
    }

    /**
     * Proceeds only when isStopped is set, which onVideoTaken does just before calling. The
     * encoder path is moved off the calling thread.
     */
    private void onRecordingFinished(com.otaliastudios.cameraview.VideoResult video) {
        if (isStopped) {
            Log.d(tag, "onFinishRecord");

            runOnUiThread(this::showFinishingMessage);

            if (useMemoryFrames) {
                selectMiddleFrames();

                matchFaceImages(video);
            } else {
                Thread thread = new Thread(() -> convertAndFinish(video));

                thread.start();
            }
        }
    }

    /**
     * Returns which edge of reference_rect falls strictly inside user_rect's span, checked in the
     * order left (4), right (6), top (8), bottom (2); returns 0 when none does.
     */
    private int getOffsetEdge(Rect user_rect, Rect reference_rect) {
        if (reference_rect.left > user_rect.left && reference_rect.left < user_rect.right) {
            return 4;
        } else if (reference_rect.right > user_rect.left && reference_rect.right < user_rect.right) {
            return 6;
        } else if (reference_rect.top > user_rect.top && reference_rect.top < user_rect.bottom) {
            return 8;
        } else if (reference_rect.bottom > user_rect.top && reference_rect.bottom < user_rect.bottom) {
            return 2;
        }

        return 0;
    }

    /**
     * Leaves isRecording and frameBuffer alone; resetState clears those.
     */
    private void resetRecording() {
        recordTimer.cancel();
        frames.clear();
        recordingStarted = false;
    }

    /**
     * True when user_rect lies within reference_rect, shared edges included.
     */
    private boolean isRectInside(Rect user_rect, Rect reference_rect) {
        if (reference_rect.top <= user_rect.top
                && reference_rect.left <= user_rect.left
                && reference_rect.right >= user_rect.right
                && reference_rect.bottom >= user_rect.bottom) {
            return true;
        }
        return false;
    }

    // Used by ConvertCallback, which cannot reach the private members
    static void setExtractionSuccess(FaceLivenessMatchingAuto auto, boolean success) {
        auto.extractionSuccess = success;
    }

    /**
     * Entry point for ConvertCallback, called whatever the encoder result.
     */
    static void uploadVideo(FaceLivenessMatchingAuto auto, com.otaliastudios.cameraview.VideoResult video) {
        auto.uploadLivenessVideo(video);
    }

    /**
     * In-memory finish path. It fails at once with invalid_session when the SDK client is not
     * ready. Otherwise it sends middleFrames and the recorded file to matchFace, and on success
     * stores the result with the video's path and returns it through showResult.
     */
    private void matchFaceImages(com.otaliastudios.cameraview.VideoResult video) {
        if (!core.EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.invalid_session));
            return;
        }

        showProgress("", getString(StringRes.processing));

        ResultCallback listener = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();

                matchingResult = (String) result;
                livenessResult = core.EkycSdk.appendField(matchingResult, "videoPath", video.getFile().getAbsolutePath());

                showResult();
            }

            @Override
            public void onError(Exception e) {
                hideProgressDialog();

                returnErrorResult(e.getMessage());
            }
        };

        try {
            // Exceptions thrown while building or starting the request go to returnErrorResult;
            // errors reported later arrive in onError.
            core.EkycSdk.client.matchFace(middleFrames, video.getFile()).setCallback(listener).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }

    }

    /**
     * Encoder finish path. The converted file is sent only when convertEnabled is set and the
     * encoder reported success. The same test is repeated in onSuccess so that videoPath names the
     * file actually sent, and it is also passed to checkLiveness.
     */
    private void uploadLivenessVideo(com.otaliastudios.cameraview.VideoResult video) {
        if (!core.EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(StringRes.invalid_session));
            return;
        }

        showProgress("", getString(StringRes.processing));

        File videoFile = video.getFile();

        if (convertEnabled && extractionSuccess) {
            Log.d("faceImage", "Use the extracted video");
            videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
        }

        ResultCallback listener = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();

                matchingResult = (String) result;
                File file = video.getFile();

                if (convertEnabled && extractionSuccess) {
                    Log.d("faceImage", "Use the extracted video");
                    file = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                }

                livenessResult = core.EkycSdk.appendField(matchingResult, "videoPath", file.getAbsolutePath());

                showResult();
            }

            @Override
            public void onError(Exception e) {
                hideProgressDialog();

                returnErrorResult(e.getMessage());
            }
        };

        try {
            core.EkycSdk.client.checkLiveness(videoFile, exportFace, (convertEnabled && extractionSuccess), getSdkInfo()).setCallback(listener).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }

    /**
     * Copies three consecutive frames from around the middle of frames. frames.size() / 2 is
     * integer division before Math.ceil; with 10 frames, middle becomes 4 and indices 3, 4 and 5
     * are read. An out-of-range index (for example, index -2 with a single frame) calls
     * returnErrorResult and stops the loop.
     */
    void selectMiddleFrames() {
        int middle = (int) Math.ceil(frames.size() / 2);

        middle -= 1;

        for (int i = 0; i < 3; i++) {
            try {
                middleFrames.add(frames.get(middle - 1));

                middle += 1;
            } catch (Exception e) {
                returnErrorResult("Error on retrieving the middle three second image");

                break;
            }
        }
    }

    /**
     * Both strings are inserted as raw JSON values, not quoted.
     */
    void showResult() {
        String result = String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult);
        returnSuccessResult(result);
    }

    /**
     * Lets the activity accept frames and start a new recording: clears the busy, recording and
     * stop flags, the count and frameBuffer. recordingStarted is cleared separately by
     * resetRecording.
     */
    void resetState() {
        Log.d(tag, "reset");
        isProcessing = false;
        isRecording = false;
        isStopped = false;

        frameCounter = 0;

        frameBuffer.clear();

        runOnUiThread(this::showSubmittingMessage);
    }

    /**
     * Ratio of preview width to frame height; for example, 1080 / 480 = 2.25.
     */
    public float scaleX(float horizontal) {
        scaleX = (float) previewWidth / (float) frameHeight;
        return horizontal * scaleX;
    }

    /**
     * Ratio of preview height to frame width; for example, 2340 / 640 = 3.65625.
     */
    public float scaleY(float vertical) {
        scaleY = (float) previewHeight / (float) frameWidth;
        return vertical * scaleY;
    }

    /**
     * Binds the camera to the activity lifecycle, sets facing and video mode, registers onFrame
     * and the camera listener, then builds the detector. Runs only after both permissions are
     * confirmed.
     */
    void setupCamera() {
        cameraView = findViewById(ViewIdRes.camera_view);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(parseCameraFacing(cameraFacing));
        cameraView.setMode(Mode.VIDEO);
        cameraView.addFrameProcessor(createFrameListener());
        cameraView.addCameraListener(new CameraListener() {
            private void hideOverlayLayout() {
                overlayLayout.setVisibility(View.INVISIBLE);
            }

            private void showOverlayLayout() {
                overlayLayout.setVisibility(View.VISIBLE);
            }

            // Any camera error abandons the attempt the same way a failed frame does.
            @Override
            public void onCameraError(CameraException error) {
                Log.d(tag, "CameraView - onCameraError");

                runOnUiThread(this::hideOverlayLayout);

                resetRecording();
                stopVideo();
                resetState();
            }

            @Override
            public void onPictureTaken(com.otaliastudios.cameraview.PictureResult event) {
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();

                Log.d(tag, "CameraView - onVideoRecordingStart");

                runOnUiThread(this::showOverlayLayout);
            }

            // Every finished recording lands here. With recordingDone set, frame processing is
            // removed and isStopped is set before onRecordingFinished, which requires it.
            // Otherwise the recording is discarded and resetState lets the next good frame start
            // another.
            @Override
            public void onVideoTaken(com.otaliastudios.cameraview.VideoResult video) {
                Log.d(tag, "CameraView - onVideoTaken");
                super.onVideoTaken(video);

                if (recordingDone) {
                    Log.d(tag, "CameraView - Success");
                    cameraView.clearFrameProcessors();
                    frameCounter = 0;
                    recordedVideo = video;
                    isStopped = true;

                    onRecordingFinished(video);
                } else {
                    Log.d(tag, "CameraView - Restart");
                    resetState();
                }
            }
        });

        createDetector();
    }

    void initPaints() {
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2.0f);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2.0f);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2.0f);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4.0f);
    }

    /**
     * Three-second window started by the first good frame; ticks are ignored. On finish, unless
     * the frame limit already ended the recording: no counted frames re-arms the start guard,
     * while any count (for example, 25 frames) marks the recording done and stops it so
     * onVideoTaken accepts it.
     */
    void initTimer() {
        recordTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                Log.d(tag, "CountDownTimer - onFinish");

                if (!videoLimitReached) {
                    if (frameCounter == 0) {
                        recordingStarted = false;
                    } else if (frameCounter > 0) {
                        recordingDone = true;
                        stopVideo();
                    }
                }
            }
        };
    }

    /**
     * Looks up the views used by the message helpers and tasks; the retry button is hidden.
     */
    void initViews() {
        messageText = findViewById(ViewIdRes.message_text);
        subMessageText = findViewById(ViewIdRes.sub_message_text);

        retryButton = findViewById(ViewIdRes.retry_button);
        overlayLayout = findViewById(ViewIdRes.overlay_layout);
        statusIcon = findViewById(ViewIdRes.status_icon);

        previewImage = findViewById(ViewIdRes.preview_image);

        messageText.setText(StringRes.look_straight);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Stops only when cameraView.isTakingVideo() is true, so it can be called on every rejected
     * frame.
     */
    void stopVideo() {
        if (cameraView.isTakingVideo()) {
            Log.e(tag, "stopVideo");
            cameraView.stopVideo();
        }
    }

    /**
     * Records to video.mp4 in the app's external files dir. isRecording is set even when the
     * camera is already recording, and nothing happens once isStopped is set.
     */
    void startVideo() {
        if (!isRecording && !isStopped) {
            Log.d(tag, "takeVideo");
            isRecording = true;

            if (!cameraView.isTakingVideo()) {
                cameraView.takeVideo(new File(getExternalFilesDir(null), "video.mp4"));
            }
        }
    }

    /**
     * Flips the scaled x around the preview width; for example, x 200 scaled by 2.25 is 450,
     * giving 1080 - 450 = 630.
     */
    public float mirrorX(float horizontal) {
        return previewWidth - scaleX(horizontal);
    }

    public float mapY(float vertical) {
        return scaleY(vertical);
    }

    /**
     * Stops with an error when the SDK client is not ready. Otherwise it reads the launch extras,
     * then sets up the camera, views, timer and paints if both permissions are granted. If not, it
     * requests them and leaves setup to onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_face_liveness);
        view = findViewById(ViewIdRes.root_view);
        Log.d(tag, "onCreate");

        if (!core.EkycSdk.client.isReady()) {
            returnErrorResult("Invalid session");
            return;
        }

        Intent intent = getIntent();
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        // getStringExtra returns null when CAMERA_FACING is absent, replacing the FRONT default.
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // Without active liveness, the gesture is treated as already passed.
        passiveLiveness = !activeLiveness;

        if (core.EkycSdk.hasPermissions(context, requiredPermissions)) {
            setupCamera();
            initViews();
            initTimer();
            initPaints();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.destroy();
        }
        if (detector != null) {
            detector.close();
        }
    }

    @Override
    protected void onPause() {
        // Paired with the open in onResume; cameraView is null until setup has run.
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    /**
     * Request code 10 matches onCreate. On grant it runs the same setup sequence; otherwise the
     * activity returns an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            try {
                if (core.EkycSdk.hasPermissions(context, requiredPermissions)) {
                    setupCamera();
                    initViews();
                    initTimer();
                    initPaints();
                } else {
                    returnErrorResult("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnErrorResult("Failed getting permissions, please try again");
            }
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
     * analyzeFrame returns only the first six values.
     */
    private enum FacePosition {
        NONE,
        IN_POSITION,
        NOT_IN_POSITION,
        TOO_LARGE,
        TOO_SMALL,
        NOT_IN_CENTER,
        IN_POSITION_LEFT,
        IN_POSITION_RIGHT,
        IN_POSITION_UP,
        IN_POSITION_DOWN,
    }

    /**
     * Set from the head's Euler angles in analyzeFrame; onFrame maps the four turns to hint
     * strings.
     */
    private enum HeadDirection {
        NORMAL,
        UPWARD,
        DOWNWARD,
        LEFT,
        RIGHT
    }
}
