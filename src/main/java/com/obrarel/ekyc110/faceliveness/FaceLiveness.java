/*
 * Runs a face liveness capture screen. Each camera frame goes to one face detector: the HMS face
 * analyzer when Huawei Mobile Services report SUCCESS, and Google ML Kit otherwise. The largest
 * face is graded on head pose and on where its box sits against guide rectangles sized from the
 * camera view. While the face stays posed and placed, a short video records and frameCounter
 * grows. The video callback keeps the clip only if the counter reached requiredFrames, then
 * uploads it and returns the result, encrypted when asked. Frame threads and UI callbacks share
 * the isProcessing, isRecording, isFinished, frameCounter and isFaceCentered flags.
 */
package com.obrarel.ekyc110.faceliveness;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.camera.BaseLocationActivity;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;

import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import com.otaliastudios.cameraview.controls.Mode;

import com.google.gson.JsonObject;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.huawei.hms.mlsdk.MLAnalyzerFactory;

import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;

import com.huawei.hms.mlsdk.common.MLFrame;


import com.google.android.gms.tasks.Tasks;

import com.google.mlkit.vision.common.InputImage;

import com.google.mlkit.vision.face.Face;

import sdk.DrawableRes;
import sdk.LayoutRes;
import core.ResultHolder;
import sdk.StringRes;
import sdk.ViewIdRes;

import callback.ResultCallback;

import util.ResultEncryptor;
import core.EkycSdk;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

public class FaceLiveness
  extends BaseLocationActivity {
  /**
   * Both permissions are checked in onCreate. When either is missing they are requested with
   * request code 10, and the views are built only once both are granted.
   */
  private final String[] requiredPermissions = {
    "android.permission.RECORD_AUDIO",
    "android.permission.CAMERA"
  };
  /**
   * An eye-open probability below this value counts as a closed eye in the ML Kit smile check.
   */
  private final Float blinkThreshold = 0.4F;
  /**
   * A smiling probability above this value counts as a smile in both analyzers.
   */
  private final Float smileThreshold = 0.3F;
  final int defaultFrameLimit = 3;
  final Paint redPaint = new Paint();
  final Paint bluePaint = new Paint();
  final Paint greenPaint = new Paint();
  final Paint yellowPaint = new Paint();
  private boolean debugMode = false;
  protected CameraView cameraView;
  int minFrameCount = defaultFrameLimit;
  /**
   * Passed to takeVideo in milliseconds, so each attempt's clip is capped at 3000 ms.
   */
  int videoDurationSeconds = 3;
  int minFaceCount = 3;
  /**
   * Time of the last processed frame; the gap to the next one is logged in milliseconds.
   */
  long lastFrameTime = System.nanoTime();
  private boolean started = false;
  /**
   * Both frame handlers fill these with width and height swapped, so the scale helpers treat the
   * frame as portrait.
   */
  private int frameWidth = 0;
  private int frameHeight = 0;
  /**
   * The camera view's shorter and longer sides, refreshed by each analyze call before the scale
   * helpers read them.
   */
  private int viewMinSize = 0;
  private int viewMaxSize = 0;
  private float scaleX = 1.0f;
  private float scaleY = 1.0f;
  /**
   * While true, each new frame is skipped instead of analysed, so only one detection runs at a
   * time.
   */
  private boolean isProcessing = false;
  /**
   * Set when a recording is requested. It is cleared by resetState, by the stop after enough
   * frames, and by the HMS branch of onVideoTaken.
   */
  private boolean isRecording = false;
  /**
   * Once true, frame handling stops and no recording can start; only an accepted clip in
   * onVideoTaken sets it.
   */
  private boolean isFinished = false;
  private boolean isPaused = false;
  /**
   * The number of consecutive good frames a clip needs (onCreate sets it to 30). It is compared
   * with frameCounter both to stop early and to accept the clip.
   */
  private int requiredFrames = 15;
  /**
   * Counts consecutive good frames. It goes back to 0 on any bad pose, on a bad ML Kit placement,
   * and after an accepted clip.
   */
  private int frameCounter = 0;
  private FaceDirection faceDirection = FaceDirection.NORMAL;
  private VideoResult recordResult;
  private boolean isFaceCentered;
  /**
   * Passed to FaceDetectorOptions.setPerformanceMode; onCreate sets it to 1 again.
   */
  private int detectorMode = 1;
  /**
   * initDetector creates only one of these two, depending on whether Huawei Mobile Services are
   * available.
   */
  private FaceDetector faceDetector;
  private MLFaceAnalyzer mlDetector;
  /**
   * Replaced in onCreate by the CAMERA_FACING extra, which may be null, and passed to
   * parseCameraFacing in initViews.
   */
  private String cameraFacing = "FRONT";
  /**
   * Frames count only while this is true. When it is false, a detected smile sets it back to true
   * and stops any running video; the ML Kit path also needs both eyes closed.
   */
  private boolean isSmileRequired = true;
  /**
   * Read from the IF_ENCRYPTION extra. With ResultHolder ready, uploadVideo wraps the result in an
   * encrypted JSON envelope.
   */
  boolean encryptionEnabled = false;
  // UI
  TextView statusText, subtitleText, hintText;
  ImageView previewImage;
  ImageView feedbackImage;
  RelativeLayout overlayLayout;
  Button actionButton;

  /**
   * Returns 0 when first is neither taller nor wider than second, 1 when exactly one side is
   * larger, and 2 when both are. Equal sides count as not larger. Example: 300x400 against 400x300
   * is taller but not wider, so the result is 1.
   */
  private int compareBoxSize(Rect first, Rect second) {
    int i;
    if (first.bottom - first.top > second.bottom - second.top) {
      i = 1;
    } else {
      i = 0;
    }
    int j;
    if (first.right - first.left > second.right - second.left) {
      j = 1;
    } else {
      j = 0;
    }
    if (i == 0 && j == 0) {
      return 0;
    }
    if (i == 0 || j == 0) {
      return 1;
    }
    return 2;
  }

  /**
   * Acts only after onVideoTaken has set isFinished. It shows the processing text, hides the
   * overlay and hands the clip to uploadVideo.
   */
  private void finishRecordingFromCallback(VideoResult callback2) {
    if (isFinished) {
      Log.d(tag, "onFinishRecord");
      statusText.setText(StringRes.processing_video);
      overlayLayout.setVisibility(View.INVISIBLE);
      uploadVideo(callback2);
    }
  }

  // MLKit version
  private FaceStatus analyzeFaces(List<Face> faces, InputImage image) {
    // Returns NONE for an empty list. Otherwise it picks the widest face, sets isFaceCentered,
    // faceDirection and frameCounter from its head angles, maps its box into view coordinates and
    // grades it against two guides.
    FaceStatus status1 = FaceStatus.NONE;
    if (faces.size() <= 0) {
      return status1;
    }
    int height = cameraView.getHeight();
    int width = cameraView.getWidth();
    int max = Math.max(height, width);
    int min = Math.min(height, width);
    viewMaxSize = max;
    viewMinSize = min;
    // The outer guide is inset 50 px left and right and runs from 2/16 to 15/16 of the long side.
    // For a 1080x1920 view it is (50, 240, 1030, 1800), and the inner guide below is (202, 720,
    // 877, 1320).
    Rect targetBox = new Rect(50, max * 2 / 16, min - 50, max * 15 / 16);
    Rect innerRect = new Rect(min * 3 / 16, max * 6 / 16, min * 13 / 16, max * 11 / 16);
    Face largerInitial = null;
    Iterator<Face> il = faces.iterator();
    // Keeps the face whose box is widest; on a tie the earlier face stays.
    while (il.hasNext()) {
      Face face2 = il.next();
      if (largerInitial == null) {
        largerInitial = face2;
      }
      if (face2.getBoundingBox().width() > largerInitial.getBoundingBox().width()) {
        largerInitial = face2;
      }
    }
    Face larger = largerInitial;
    // The pose passes when X is in (-10, 20), Y is within ±12.5 and Z is within ±7.5 degrees. A
    // Z-only failure sets no direction, so faceDirection keeps its previous value.
    if ((larger.getHeadEulerAngleX() <= -10.0F) || (larger.getHeadEulerAngleX() >= 20.0F) || (larger.getHeadEulerAngleY() < -12.5D) || (larger.getHeadEulerAngleY() > 12.5D) || (larger.getHeadEulerAngleZ() < -7.5D) || (larger.getHeadEulerAngleZ() > 7.5D)) {
      isFaceCentered = false;
      if (larger.getHeadEulerAngleX() <= -10.0F) {
        faceDirection = FaceDirection.DOWNWARD;
      } else if (larger.getHeadEulerAngleX() >= 20.0F) {
        faceDirection = FaceDirection.UPWARD;
      } else if (larger.getHeadEulerAngleY() < -12.5D) {
        faceDirection = FaceDirection.LEFT;
      } else if (larger.getHeadEulerAngleY() > 12.5D) {
        faceDirection = FaceDirection.RIGHT;
      }
      frameCounter = 0;
    } else {
      isFaceCentered = true;
      faceDirection = FaceDirection.NORMAL;
      // check if smiling with eyes closed
      if (!isSmileRequired && larger.getSmilingProbability() > smileThreshold) {
        if (larger.getLeftEyeOpenProbability() < blinkThreshold && larger.getRightEyeOpenProbability() < blinkThreshold) {
          isSmileRequired = true;
          stopVideoIfRecording();
        }
      }
      // In a good pose, the streak grows only while isSmileRequired is true.
      if (isSmileRequired) {
        frameCounter++;
      }
    }
    Log.d(tag, "Euler X : " + String.valueOf(larger.getHeadEulerAngleX()));
    Log.d(tag, "Euler Y : " + String.valueOf(larger.getHeadEulerAngleY()));
    Log.d(tag, "Euler Z : " + String.valueOf(larger.getHeadEulerAngleZ()));
    Log.d(tag, "Frame counter : " + String.valueOf(frameCounter));
    // The box center is scaled into view space and x is mirrored across the short side. With
    // frameWidth 480 and viewMinSize 1080, scaleX is 2.25, so a center x of 100 maps to 1080 - 225
    // = 855.
    float centerX = mirrorX(larger.getBoundingBox().centerX());
    float centerY = mapY(larger.getBoundingBox().centerY());
    float halfWidth = scaleWidth(larger.getBoundingBox().width() / 2.0F);
    float halfHeight = scaleHeight(larger.getBoundingBox().height() / 2.0F);
    // The view box is rebuilt around the mapped center from the scaled half sizes, and each edge
    // is truncated to int.
    int left = (int) (centerX - halfWidth);
    int top = (int) (centerY - halfHeight);
    int right = (int) (centerX + halfWidth);
    int bottom = (int) (centerY + halfHeight);
    Rect faceRect = new Rect(left, top, right, bottom);
    // The first test checks that the face lies inside the outer guide; the second checks that the
    // face covers the whole inner guide. IN_POSITION needs both.
    boolean paramRect1Inner = containsRect(faceRect, targetBox);
    boolean paramRect1Outer = containsRect(innerRect, faceRect);
    int sizeComparisonParamRect1 = compareBoxSize(faceRect, targetBox);
    int sizeComparisonParamRect2 = compareBoxSize(faceRect, innerRect);
    FaceStatus status = FaceStatus.NONE;
    if (paramRect1Inner && paramRect1Outer) {
      status = FaceStatus.IN_POSITION;
    }
    else if (paramRect1Inner || paramRect1Outer) {
      // Here exactly one test passed. The status is NOT_IN_CENTER when the face is larger than the
      // inner guide on both sides but not larger than the outer guide on either. Otherwise it is
      // TOO_LARGE if the face exceeds the outer guide on any side, or TOO_SMALL if it fails to
      // exceed the inner guide on a side; if none apply it stays NONE.
      if ((sizeComparisonParamRect1 == 0) && (sizeComparisonParamRect2 == 2)) {
        if (!paramRect1Inner) {
          computeOverlapSide(faceRect, targetBox);
        } else {
          computeOverlapSide(innerRect, faceRect);
        }
        status = FaceStatus.NOT_IN_CENTER;
      } else if ((sizeComparisonParamRect1 == 2) || (sizeComparisonParamRect1 == 1)) {
        status = FaceStatus.TOO_LARGE;
      } else if ((sizeComparisonParamRect2 == 0) || (sizeComparisonParamRect2 == 1)) {
        status = FaceStatus.TOO_SMALL;
      }
      // Any failed placement restarts the consecutive frame count here.
      frameCounter = 0;
    } else {
      status = FaceStatus.NOT_IN_POSITION;
      frameCounter = 0;
    }
    return status;
  }

  /**
   * Each builder wraps one per-frame method as a CameraView FrameProcessor; initViews registers
   * one of them.
   */
  private FrameProcessor buildMlFrameListener() {
    return frame -> FaceLiveness.this.processCameraFrame(frame);
  }

  private FrameProcessor buildHmsFrameListener() {
    return frame -> FaceLiveness.this.processMlFrame(frame);
  }

  /**
   * Turns degrees into the quadrant index used by MLFrame: 90 gives 1, 180 gives 2 and 270 gives
   * 3. Any other value gives 0.
   */
  private int rotationToIndex(int rotation) {
    switch (rotation) {
      case 0:
        return 0;
      case 90:
        return 1;
      case 180:
        return 2;
      case 270:
        return 3;
      default:
        return 0;
    }
  }

  /**
   * Used after a failed HMS frame; it hides the overlay and shows the idle frame drawable.
   */
  private void hideFeedback() {
    overlayLayout.setVisibility(View.INVISIBLE);
    feedbackImage.setImageResource(DrawableRes.face_frame_idle);
  }

  // Huawei version
  private FaceStatus analyzeHuaweiFaces(List<MLFace> faces) {
    // Grades HMS faces the same way as analyzeFaces, with three differences. The inner guide is
    // taller, the smile check ignores the eyes, and debugMode draws the guides onto a bitmap.
    FaceStatus status1 = FaceStatus.NONE;
    if (faces.size() <= 0) {
      return status1;
    }
    int height = cameraView.getHeight();
    int width = cameraView.getWidth();
    int max = Math.max(height, width);
    int min = Math.min(height, width);
    viewMaxSize = max;
    viewMinSize = min;
    Rect targetBox = new Rect(50, max * 2 / 16, min - 50, max * 15 / 16);
    // For a 1080x1920 view the inner guide is (202, 480, 877, 1560).
    Rect innerRect = new Rect(min * 3 / 16, max * 4 / 16, min * 13 / 16, max * 13 / 16);
    // A portrait bitmap the size of the view; it is drawn on only when debugMode is set.
    Bitmap previewBitmap = Bitmap.createBitmap(min, max, Bitmap.Config.ARGB_8888);
    Canvas previewCanvas = new Canvas(previewBitmap);
    MLFace largerInitial = null;
    for (MLFace face2 : faces) {
      if (largerInitial == null) {
        largerInitial = face2;
      }
      if (face2.getBoundingBox().width() > largerInitial.getBoundingBox().width()) {
        largerInitial = face2;
      }
    }
    MLFace larger = largerInitial;
    Log.d(tag, "Face Smiling Prob" + larger.getSmilingProbability());
    Log.d(tag, "Blink with left " + larger.getLeftEyeOpenProbability());
    Log.d(tag, "Blink with right " + larger.getRightEyeOpenProbability());
    // Uses the same pose window as the ML Kit path. Outside it, X at or below -10 sets UPWARD and
    // X at or above 20 sets DOWNWARD, Y sets LEFT or RIGHT, and a Z-only failure keeps the old
    // direction.
    if ((larger.getHeadEulerAngleX() > -10.0f)
      && (larger.getHeadEulerAngleX() < 20.0f)
      && (larger.getHeadEulerAngleY() >= -12.5D)
      && (larger.getHeadEulerAngleY() <= 12.5D)
      && (larger.getHeadEulerAngleZ() >= -7.5D)
      && (larger.getHeadEulerAngleZ() <= 7.5D)) {
      isFaceCentered = true;
      faceDirection = FaceDirection.NORMAL;
      if (!isSmileRequired && larger.getSmilingProbability() > smileThreshold) {
        isSmileRequired = true;
        stopVideoIfRecording();
      }
      if (isSmileRequired) {
        frameCounter++;
      }
    } else {
      if (larger.getHeadEulerAngleX() <= -10.0f) {
        faceDirection = FaceDirection.UPWARD;
      } else if (larger.getHeadEulerAngleX() >= 20.0f) {
        faceDirection = FaceDirection.DOWNWARD;
      } else if (larger.getHeadEulerAngleY() < -12.5D) {
        faceDirection = FaceDirection.LEFT;
      } else if (larger.getHeadEulerAngleY() > 12.5D) {
        faceDirection = FaceDirection.RIGHT;
      }
      frameCounter = 0;
      isFaceCentered = false;
    }
    Log.d(tag, "Euler X : " + String.valueOf(larger.getHeadEulerAngleX()));
    Log.d(tag, "Euler Y : " + String.valueOf(larger.getHeadEulerAngleY()));
    Log.d(tag, "Euler Z : " + String.valueOf(larger.getHeadEulerAngleZ()));
    Log.d(tag, "Frame counter : " + String.valueOf(frameCounter));
    float centerX = mirrorX(larger.getBoundingBox().centerX());
    float centerY = mapY(larger.getBoundingBox().centerY());
    float halfWidth = scaleWidth(larger.getBoundingBox().width() / 2.0F);
    float halfHeight = scaleHeight(larger.getBoundingBox().height() / 2.0F);
    int left = (int) (centerX - halfWidth);
    int top = (int) (centerY - halfHeight);
    int right = (int) (centerX + halfWidth);
    int bottom = (int) (centerY + halfHeight);
    Rect faceRect = new Rect(left, top, right, bottom);
    boolean paramRect1Inner = containsRect(faceRect, targetBox);
    boolean paramRect1Outer = containsRect(innerRect, faceRect);
    int sizeComparisonParamRect1 = compareBoxSize(faceRect, targetBox);
    int sizeComparisonParamRect2 = compareBoxSize(faceRect, innerRect);
    FaceStatus status = FaceStatus.NONE;
    // Placement alone does not change frameCounter here; only the pose check above resets it.
    if (paramRect1Inner && paramRect1Outer) {
      status = FaceStatus.IN_POSITION;
    }
    else if (!paramRect1Inner && !paramRect1Outer) {
      status = FaceStatus.NOT_IN_POSITION;
    }
    else if ((sizeComparisonParamRect1 == 0) && (sizeComparisonParamRect2 == 2)) {
      status = FaceStatus.NOT_IN_CENTER;
    }  else if ((sizeComparisonParamRect1 == 2) || (sizeComparisonParamRect1 == 1)) {
      status = FaceStatus.TOO_LARGE;
    } else if ((sizeComparisonParamRect2 == 0) || (sizeComparisonParamRect2 == 1)) {
      status = FaceStatus.TOO_SMALL;
    }
    // Debug drawing shows the face box in green when in position and blue otherwise, and both
    // guides in red. It also draws a yellow box 85% by 30% of the view, centered.
    if (debugMode) {
      previewCanvas.drawRect(faceRect, status == FaceStatus.IN_POSITION ? greenPaint : bluePaint);
      previewCanvas.drawRect(targetBox, redPaint);
      previewCanvas.drawRect(innerRect, redPaint);
      activity.runOnUiThread(() -> showPreview(previewBitmap));
      Point point = new Point(min / 2, max / 2);
      // For 1080x1920 the yellow box is 918 by 576, centered at (540, 960).
      int w = min * 85 / 100;
      int h = max * 30 / 100;
      Rect centerRect = new Rect(
        point.x - w / 2,
        point.y - h / 2,
        point.x + w / 2,
        point.y + h / 2
      );
      previewCanvas.drawRect(centerRect, yellowPaint);
      Log.e(tag, "----DEBUGGING LOG END----");
    }
    return status;
  }

  // Debugging preview features
  private void showPreview(Bitmap bitmap) {
    previewImage.setImageBitmap(bitmap);
  }

  private void showSmileHint() {
    feedbackImage.setImageResource(DrawableRes.face_frame_active);
  }

  private void showBlinkHint() {
    feedbackImage.setImageResource(DrawableRes.face_frame_active);
  }

  private void hideOverlay() {
    overlayLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * The direction and outside hints look identical: the overlay is hidden and the idle drawable is
   * shown. The message itself comes from the statusText the caller sets.
   */
  private void showDirectionHint() {
    overlayLayout.setVisibility(View.INVISIBLE);
    feedbackImage.setImageResource(DrawableRes.face_frame_idle);
  }

  private void showOutsideHint() {
    overlayLayout.setVisibility(View.INVISIBLE);
    feedbackImage.setImageResource(DrawableRes.face_frame_idle);
  }


  // MLKit version

  private void processCameraFrame(Frame frame) {
    // Runs on the frame thread for every frame, even a skipped one, and records the frame size
    // swapped before any analysis reads it.
    frameHeight = frame.getSize().getWidth();
    frameWidth = frame.getSize().getHeight();
    if (!isProcessing && !isFinished) {
      isProcessing = true;
      InputImage inputImage = null;
      // convert to appropriate input image type for mlkit
      if (frame.getDataClass() == byte[].class) {
        inputImage = InputImage.fromByteArray(
          (byte[]) frame.getData(),
          frame.getSize().getWidth(),
          frame.getSize().getHeight(),
          frame.getRotationToUser(),
          17);
      } else if (frame.getDataClass() == Image.class) {
        Image cameraImage = (Image) frame.getData();
        if (cameraImage != null)
          inputImage = InputImage.fromMediaImage(cameraImage, frame.getRotationToUser());
      }
      // Tasks.await blocks this thread until ML Kit finishes. Any exception is logged and the
      // frame dropped, and isProcessing is still cleared below.
      try {
        // pass to ML detector
        List<Face> faces = Tasks.await(faceDetector.process(inputImage));
        FaceStatus status = analyzeFaces(faces, inputImage);
        // isFinished is checked again after the blocking detection, before any recording or UI
        // change.
        if (!isFinished) {
          if (status == FaceStatus.IN_POSITION) {
            if (isFaceCentered) {
              // The first good frame starts the video, and the on-screen prompt depends on
              // isSmileRequired.
              if (!isRecording) {
                startVideoCapture();
                if (isSmileRequired) {
                  runOnUiThread(() -> statusText.setText(StringRes.hold_still));
                  runOnUiThread(this::showSmileHint);
                } else {
                  runOnUiThread(() -> statusText.setText(StringRes.smile_and_blink_prompt));
                  runOnUiThread(this::showBlinkHint);
                }
              }
              // After requiredFrames consecutive good frames the video is stopped early, so
              // onVideoTaken sees the count and accepts the clip. If the 3000 ms limit ends the
              // clip first, onVideoTaken restarts the attempt.
              if (frameCounter >= requiredFrames) {
                Log.d(tag, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                runOnUiThread(this::hideOverlay);
                stopVideoIfRecording();
                isRecording = false;
              }
            } else {
              // On a bad pose the message names the turn direction, falling back to the place-face
              // text for NORMAL. The video is stopped, and since frameCounter was reset,
              // onVideoTaken treats it as a restart.
              String text = getString(StringRes.place_face_in_frame);
              switch (faceDirection) {
                case LEFT:
                  text = getString(StringRes.face_turned_left);
                  break;
                case RIGHT:
                  text = getString(StringRes.face_turned_right);
                  break;
                case UPWARD:
                  text = getString(StringRes.face_turned_up);
                  break;
                case DOWNWARD:
                  text = getString(StringRes.face_turned_down);
                  break;
              }
              String finalText = text;
              runOnUiThread(() -> statusText.setText(finalText));
              runOnUiThread(this::showDirectionHint);
              stopVideoIfRecording();
            }
          } else {
            // Placement failures stop the video. NOT_IN_CENTER has no case, so it gets only the
            // outside hint.
            String msg = "Face Outside";
            switch (status) {
              case TOO_LARGE:
                msg += "- big box fail";
                runOnUiThread(() -> statusText.setText(StringRes.face_too_large));
                break;
              case TOO_SMALL:
                msg += "- small box fail";
                runOnUiThread(() -> statusText.setText(StringRes.face_too_small));
                break;
              case NONE:
                msg += "- no face";
                runOnUiThread(() -> statusText.setText(StringRes.place_face_in_frame));
                break;
              case NOT_IN_POSITION:
                msg += "- both fail";
                runOnUiThread(() -> statusText.setText(StringRes.place_face_in_frame));
                break;
            }
            Log.d(tag, msg);
            runOnUiThread(this::showOutsideHint);
            stopVideoIfRecording();
          }
        }
      } catch (Exception e) {
        Log.e("Detector: ", String.valueOf(e.getMessage()));
      }
      // Logs the time between processed frames in milliseconds.
      Log.d(tag, "System Time: " + (System.nanoTime() - lastFrameTime) / 1000000);
      lastFrameTime = System.nanoTime();
      isProcessing = false;
    }
  }

  /**
   * Follows the same flow as processCameraFrame but for the HMS analyzer. It uses
   * startRecordingNow, stopHwVideo, the Alt hint methods and the Runnable message classes.
   */
  private void processMlFrame(Frame frame) {
    frameHeight = frame.getSize().getWidth();
    frameWidth = frame.getSize().getHeight();
    if (!isProcessing  && !isFinished) {
      isProcessing = true;
      MLFrame inputImage = null;
      // convert to appropriate input image type for HMS ML detector
      if (frame.getDataClass() == byte[].class) {
        byte[] data = (byte[]) frame.getData();
        // The rotation goes to MLFrame as a quadrant index from rotationToIndex, with the buffer
        // wrapped as is.
        int cameraRotation = rotationToIndex( frame.getRotationToUser());
        inputImage = MLFrame.fromByteBuffer(
          ByteBuffer.wrap(data),
          new MLFrame.Property.Creator()
            .setFormatType(17)
            .setWidth(frame.getSize().getWidth())
            .setHeight(frame.getSize().getHeight())
            .setQuadrant(cameraRotation).create()
        );
      } else if (frame.getDataClass() == Image.class) {
        Image cameraImage = (Image) frame.getData();
        int cameraRotation = rotationToIndex(frame.getRotationToUser());
        inputImage = MLFrame.fromMediaImage(cameraImage, cameraRotation);
      }
      try {
        // pass to HMS detector
        List<MLFace> faces = com.huawei.hmf.tasks.Tasks.await(mlDetector.asyncAnalyseFrame(inputImage));
        // Grading, recording and messages below mirror the ML Kit handler.
        FaceStatus status = analyzeHuaweiFaces(faces);
        if (!isFinished) {
          if (status == FaceStatus.IN_POSITION) {
            if (isFaceCentered) {
              if (!isRecording) {
                startRecordingNow();
                if (isSmileRequired) {
                  runOnUiThread(() -> statusText.setText(StringRes.hold_still));
                  runOnUiThread(this::showSmileHintAlt);
                } else {
                  runOnUiThread(() -> statusText.setText(StringRes.smile_prompt));
                  runOnUiThread(this::showBlinkHintAlt);
                }
              }
              if (frameCounter >= requiredFrames) {
                Log.d(tag, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                runOnUiThread(this::hideOverlayAlt);
                stopHwVideo();
                isRecording = false;
              }
            } else {
              String text = getString(StringRes.place_face_in_frame);
              switch (faceDirection) {
                case LEFT:
                  text = getString(StringRes.face_turned_left);
                  break;
                case RIGHT:
                  text = getString(StringRes.face_turned_right);
                  break;
                case UPWARD:
                  text = getString(StringRes.face_turned_up);
                  break;
                case DOWNWARD:
                  text = getString(StringRes.face_turned_down);
                  break;
              }
              String finalText = text;
              runOnUiThread(() -> statusText.setText(finalText));
              runOnUiThread(this::showDirectionHintAlt);
              stopHwVideo();
            }
          } else {
            String msg = "Face Outside";
            switch (status) {
              case TOO_LARGE:
                msg += "- big box fail";
                // NONE and NOT_IN_POSITION both show the face-not-detected text through their
                // Runnables.
                runOnUiThread(new TooLargeMessage(this));
                break;
              case TOO_SMALL:
                msg += "- small box fail";
                runOnUiThread(new TooSmallMessage(this));
                break;
              case NONE:
                msg += "- no face";
                runOnUiThread(new NoFaceMessage(this));
                break;
              case NOT_IN_POSITION:
                runOnUiThread(new NotInPositionMessage(this));
                msg += "- both fail";
                break;
            }
            Log.d(tag, msg);
            runOnUiThread(this::hideFeedback);
            stopHwVideo();
          }
        }
      } catch (Exception e) {
        Log.e("ML Frame: ", String.valueOf(e.getMessage()));
      }
      Log.d(tag, "System Time: " + (System.nanoTime() - lastFrameTime) / 1000000);
      lastFrameTime = System.nanoTime();
      isProcessing = false;
    }
  }

  private void showSmileHintAlt() {
    feedbackImage.setImageResource(DrawableRes.face_frame_active);
  }
  private void showBlinkHintAlt() {
    feedbackImage.setImageResource(DrawableRes.face_frame_active);
  }
  private void hideOverlayAlt() {
    overlayLayout.setVisibility(View.INVISIBLE);
  }
  private void showDirectionHintAlt() {
    overlayLayout.setVisibility(View.INVISIBLE);
    feedbackImage.setImageResource(DrawableRes.face_frame_idle);
  }


  /**
   * Called on a camera error and on a rejected clip so that a later good frame can start a new
   * recording. frameCounter is left unchanged.
   */
  private void resetState() {
    isProcessing = false;
    isRecording = false;
    isFinished = false;
    statusText.setText(StringRes.place_face_in_frame);
  }

  /**
   * The factor is recomputed on every call from the current view and frame sizes. With viewMinSize
   * 1080 and frameWidth 480, a width of 200 becomes 450.
   */
  private float scaleWidth(float width) {
    scaleX = (float) viewMinSize / (float) frameWidth;
    return width * scaleX;
  }

  /**
   * Maps the frame's long side onto the view's long side; 1920 over 640 gives a factor of 3.
   */
  private float scaleHeight(float width) {
    scaleY = (float) viewMaxSize / (float) frameHeight;
    return width * scaleY;
  }

  /**
   * Calls cameraView.stopVideo() without the cameraView.isTakingVideo() check that
   * stopVideoIfRecording makes.
   */
  private void stopHwVideo() {
    Log.e(tag, "stopHWVideo");
    cameraView.stopVideo();
  }

  /**
   * Calls stopVideo only while a video is being taken, so repeated bad frames do not stop the
   * camera again.
   */
  private void stopVideoIfRecording() {
    if (cameraView.isTakingVideo()) {
      Log.e(tag, "stopVideo");
      cameraView.stopVideo();
    }
  }

  /**
   * Each attempt writes to the same video.mp4 path in the app's external files directory, capped
   * at videoDurationSeconds * 1000 ms. isRecording blocks a second start until it is cleared.
   */
  void startRecordingNow() {
    if (!isRecording && !isFinished) {
      Log.d(tag, "takeVideo");
      isRecording = true;
      final File file = new File(getExternalFilesDir(null), "video.mp4");
      cameraView.takeVideo(file, videoDurationSeconds * 1000);
    }
  }

  /**
   * Same as startRecordingNow, but it only calls cameraView.takeVideo when
   * cameraView.isTakingVideo() returns false.
   * isRecording is set in either case.
   */
  private void startVideoCapture() {
    if (!isRecording && !isFinished) {
      Log.d(tag, "takeVideo");
      isRecording = true;
      if (!cameraView.isTakingVideo()) {
        File file = new File(getExternalFilesDir(null), "video.mp4");
        cameraView.takeVideo(file, videoDurationSeconds * 1000);
      }
    }
  }

  /**
   * Scales x, then mirrors it across the short side of the view: a scaled 200 in a 1080-wide view
   * becomes 880.
   */
  private float mirrorX(float x) {
    return viewMinSize - scaleWidth(x);
  }

  private float mapY(float y) {
    return scaleHeight(y);
  }

  // Side code in keypad layout: 4 left, 6 right, 8 top, 2 bottom, 0 none
  private int computeOverlapSide(Rect rect1, Rect rect2) {
    if (rect2.left > rect1.left && rect2.left < rect1.right) {
      return 4;
    } else if (rect2.right > rect1.left && rect2.right < rect1.right) {
      return 6;
    } else if (rect2.top > rect1.top && rect2.top < rect1.bottom) {
      return 8;
    } else if (rect2.bottom > rect1.top && rect2.bottom < rect1.bottom) {
      return 2;
    } else {
      return 0;
    }
  }

  /**
   * True when currentRect lies within targetRect, touching edges included; mind the argument
   * order.
   */
  private boolean containsRect(Rect currentRect, Rect targetRect) {
    return (targetRect.top <= currentRect.top) && (targetRect.left <= currentRect.left) && (targetRect.right >= currentRect.right) && (targetRect.bottom >= currentRect.bottom);
  }

  /**
   * Fails at once when the SDK client is not ready. Otherwise it shows progress, sends the clip
   * with getSdkInfo through checkLiveness, and finishes in the callback with returnSuccessResult
   * or returnErrorResult.
   */
  private void uploadVideo(VideoResult recordResult) {
    if (!EkycSdk.client.isReady()) {
      returnErrorResult(getResources().getString(StringRes.sdk_not_initialized));
      return;
    }
    showProgress("", getString(StringRes.uploading_video));
    ResultCallback mCallback = new ResultCallback() {
      @Override
      public void onSuccess(Object uploadResult) {
        hideProgressDialog();
        try {
          String strResult;
          // In encryption mode, the result with videoPath appended is encrypted with the
          // ResultHolder parameters and returned as JSON holding sessionId and encryptedResult.
          if (encryptionEnabled && ResultHolder.isEncryptionReady()) { //add encryption to the result string
            String encryptedResult = ResultEncryptor.encrypt(EkycSdk.appendField((String) uploadResult, "videoPath", recordResult.getFile().getAbsolutePath()),
              ResultHolder.getKey(), ResultHolder.getIv(), ResultHolder.getSalt(),
              ResultHolder.getAlgorithm(), ResultHolder.getTransformation());
            JsonObject json = new JsonObject();
            json.addProperty("sessionId", ResultHolder.getSessionId());
            json.addProperty("encryptedResult", encryptedResult);
            strResult = json.toString();
          } else {
            strResult = EkycSdk.appendField((String) uploadResult, "videoPath", recordResult.getFile().getAbsolutePath());
          }
          returnSuccessResult(strResult);
        } catch (Exception ex) {
          ex.printStackTrace();
          // In encryption mode an exception is reported as an error. Otherwise the plain result
          // with videoPath is built again and returned.
          if (encryptionEnabled && ResultHolder.isEncryptionReady()) {
            returnErrorResult(ex.getMessage());
            return;
          }
          String strResult = EkycSdk.appendField((String) uploadResult, "videoPath", recordResult.getFile().getAbsolutePath());
          returnSuccessResult(strResult);
        }
      }

      @Override
      public void onError(Exception e) {
        hideProgressDialog();
        returnErrorResult(e.getMessage());
      }
    };

    try {
      EkycSdk.client.checkLiveness(recordResult.getFile(), getSdkInfo()).setCallback(mCallback).execute();
    } catch (Exception e) {
      returnErrorResult(e.getMessage());
    }
  }


  /**
   * Stroke-only paints for the debug drawing in analyzeHuaweiFaces; yellow is twice as thick.
   */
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
   * Runs the same availability check as initViews, so the detector created here matches the frame
   * processor registered there.
   */
  private void initDetector() {
    boolean hms = (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS);
    if (hms) {
      MLFaceAnalyzerSetting detectOptions = new MLFaceAnalyzerSetting
        .Factory()
        .setFeatureType(1)
        .setKeyPointType(1)
        .setKeyPointType(132)
        .setShapeType(2)
        .setTracingAllowed(true, 1)
        .setPerformanceType(2)
        .setPoseDisabled(true)
        .create();
      mlDetector = MLAnalyzerFactory.getInstance().getFaceAnalyzer(detectOptions);
    } else {
      faceDetector = FaceDetection.getClient(
          new FaceDetectorOptions.Builder()
          .setPerformanceMode(detectorMode)
        .setClassificationMode(2)
        .build());
    }
  }

  /**
   * Must run after both permissions are granted. It binds the views, sets up the camera in VIDEO
   * mode, registers one frame processor and the recording listener, then creates the detector.
   */
  protected void initViews() {
    overlayLayout = findViewById(ViewIdRes.overlay_layout);
    actionButton = findViewById(ViewIdRes.action_button);
    actionButton.setVisibility(View.GONE);
    statusText = findViewById(ViewIdRes.status_text);
    subtitleText = findViewById(ViewIdRes.subtitle_text);
    hintText = findViewById(ViewIdRes.hint_text);
    previewImage = findViewById(ViewIdRes.preview_image);
    statusText.setText(StringRes.place_face_in_frame);

    cameraView = findViewById(ViewIdRes.camera_view);
    cameraView.setLifecycleOwner(this);
    cameraView.setFacing(parseCameraFacing(cameraFacing));
    cameraView.setMode(Mode.VIDEO);
    boolean hms = (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS);
    if (hms) {
      cameraView.addFrameProcessor(buildHmsFrameListener());
    } else {
      cameraView.addFrameProcessor(buildMlFrameListener());
    }
    cameraView.addCameraListener(new CameraListener() {
      @Override
      public void onCameraError(CameraException error) {
        Log.d(tag, "CameraView - onCameraError");
        // A camera error clears the recording flags so that a later frame can start again.
        resetState();
      }

      @Override
      public void onVideoRecordingStart() {
        super.onVideoRecordingStart();
        // The overlay is shown while recording; the frame handlers hide it again.
        overlayLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onVideoTaken(VideoResult result) {
        super.onVideoTaken(result);
        // Both branches accept the clip only when frameCounter reached requiredFrames. On success
        // they clear the frame processors, set isFinished and start the upload; otherwise they
        // reset state. Only the HMS branch clears isRecording here.
        boolean hms = (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS);
        if (hms) {
          if (frameCounter >= requiredFrames) {
            Log.d(tag, "CameraView - Success");
            frameCounter = 0;
            recordResult = result;
            cameraView.clearFrameProcessors();
            isFinished = true;
            finishRecordingFromCallback(result);
          } else {
            Log.d(tag, "CameraView - Restart");
            resetState();
          }
          isRecording = false;
        } else {
          if (frameCounter >= requiredFrames) {
            Log.d(tag, "CameraView - Success");
            frameCounter = 0;
            recordResult = result;
            cameraView.clearFrameProcessors();
            isFinished = true;
            finishRecordingFromCallback(result);
          } else {
            Log.d(tag, "CameraView - Restart");
            resetState();
          }
        }
      }
    });
    feedbackImage = findViewById(ViewIdRes.feedback_image);
    initDetector();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(tag, "onCreate");
    setContentView(LayoutRes.activity_face_liveness);
    view = findViewById(ViewIdRes.content_view);
    started = true;
    detectorMode = 1;
    // Replaces the field default of 15 before any frame arrives.
    requiredFrames = 30;
    Intent passedIntent = getIntent();
    cameraFacing = passedIntent.getStringExtra("CAMERA_FACING");
    encryptionEnabled = passedIntent.getBooleanExtra("IF_ENCRYPTION", false);
    Log.d(tag, "Maximum number of Frame : " + String.valueOf(requiredFrames));
    // When permissions are missing, onRequestPermissionsResult builds the views instead, and
    // initPaints runs only on this path.
    if (EkycSdk.hasPermissions(context, requiredPermissions)) {
      initViews();
      initPaints();
    } else {
      ActivityCompat.requestPermissions(this, requiredPermissions, 10);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the camera view and, when it was created, the ML Kit detector.
    if (this.cameraView != null) {
      this.cameraView.destroy();
    }
    if (faceDetector != null) {
      faceDetector.close();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The camera closes on pause and reopens in onResume; both checks allow for views never being
    // built.
    if (this.cameraView != null) {
      this.cameraView.close();
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Matches the request code used in onCreate.
    if (requestCode == 10) {
      try {
        if (EkycSdk.hasPermissions(context, requiredPermissions))
          initViews();
        else
          returnErrorResult("Missing Camera & Record Audio Permissions");
      } catch (Exception ex) {
        ex.printStackTrace();
        returnErrorResult("Failed getting permissions, please try again");
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (this.cameraView != null) {
      this.cameraView.open();
    }
  }

  /**
   * Set from the head Euler angles and turned into turn-direction messages by the frame handlers.
   */
  private enum FaceDirection {
    NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT
  }


  /**
   * The result of grading one frame; only IN_POSITION with a centered pose starts a recording.
   */
  private enum FaceStatus {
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
}
