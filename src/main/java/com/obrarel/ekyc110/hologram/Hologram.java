/*
 * Runs a camera screen that records a fixed-length video while an object detector scans each
 * frame, keeping the highest confidence seen for three labels during recording. onCreate loads the
 * detector, puts the camera in video mode with a listener, then binds the views. The record button
 * sets isRecording and starts takeVideo, the listener's start callback launches the countdown and
 * clears the peak scores, and detectFrame raises those peaks and highlights labels above the
 * threshold. Once the video is saved, its path and the three peaks are returned as a JSON success
 * string, while the close icon returns a canceled result.
 */
package com.obrarel.ekyc110.hologram;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;

import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.camera.BaseCameraActivity;

import com.otaliastudios.cameraview.controls.Mode;
import detection.Detector;
import detection.TfliteDetectorModel;
import com.otaliastudios.cameraview.CameraListener;
import res.ColorRes;
import res.LayoutRes;
import res.StringRes;
import res.ViewIdRes;

public class Hologram extends BaseCameraActivity {

    private CountDownTimer countDownTimer;
    /**
     * durationSeconds sets both the countdown length and the video's maximum length, and
     * remainingSeconds is the value shown on screen.
     */
    private int durationSeconds = 30;
    private int remainingSeconds = 30;
    private boolean isRecording = false;

    private Detector detector;

    /**
     * Compared against confidences scaled to percent, so a detector score of 0.35 becomes 35 and
     * passes this threshold.
     */
    private float threshold = 30.0f;
    int inputSize;

    private ImageView imageButton; // Declare the ImageView for the ImageButton
    private TextView countdownText;
    private TextView hibiscusLabel;
    private TextView lineLabel;
    private TextView mapLabel;

    private RelativeLayout controlPanel;
    private Button recordButton;

    /**
     * Peak scores in percent, written by detectFrame and read by onVideoTaken when the JSON result
     * is built.
     */
    private float hibiscusConfidence = 0.0f;
    private float lineConfidence = 0.0f;
    private float mapConfidence = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activityHologram); // Set the content view

        view = findViewById(ViewIdRes.root); // Find the root view for the camera activity
        cameraView = findViewById(ViewIdRes.cameraView); // Find the CameraView in the layout

        // The detector and inputSize must be set before frames reach detectFrame, and
        // countDownTimer is only created in initViews, which the recording start callback depends
        // on.
        loadDetector();

        setupCamera();

        initViews();
    }

    void initViews() {
         // Initialize the ImageView
        imageButton = findViewById(ViewIdRes.closeButton);

        // Set an OnClickListener for the ImageButton
        imageButton.setOnClickListener(this::onImageClick);

        countdownText = findViewById(ViewIdRes.countdownText);
        hibiscusLabel = findViewById(ViewIdRes.hibiscusLabel);
        lineLabel = findViewById(ViewIdRes.lineLabel);
        mapLabel = findViewById(ViewIdRes.mapLabel);

        controlPanel = findViewById(ViewIdRes.controlPanel);
        recordButton = findViewById(ViewIdRes.recordButton);
        recordButton.setOnClickListener(this::startRecording);


        // 30 × 1000 = 30000 ms total, ticking every 1000 ms.
        countDownTimer = new CountDownTimer(durationSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The pre-decrement means the first tick already shows 29 rather than 30.
                countdownText.setText(Hologram.this.getResources().getString(StringRes.countdownFormat, --remainingSeconds));
            }

            @Override
            public void onFinish() {
                // Restores the full count so a later recording starts again from 30.
                remainingSeconds = durationSeconds;
            }
        };

    }

    void loadDetector() {
        try {
            // The model expects a 300-pixel square input, and inputSize is assigned only after
            // create returns without throwing.
            this.detector =
                    TfliteDetectorModel.create(
                            this.getAssets(),
                            "hologram/detect.tflite",
                            "file:///android_asset/hologram/labelmap.txt",
                            300, false);
            inputSize = 300;

        } catch (final IOException e) {
            e.printStackTrace();
            Log.e(this.tag, e.toString());
        }
    }


    @Override
    public void setupCamera() {
        super.setupCamera();
        // Video mode is what lets startRecording call takeVideo.
        this.cameraView.setMode(Mode.VIDEO);

        this.cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                countDownTimer.start();

                // Clearing the peaks at each start keeps scores from an earlier recording out of
                // this result.
                hibiscusConfidence = 0;
                lineConfidence = 0;
                mapConfidence = 0;
            }

            @Override
            public void onVideoTaken(VideoResult videoResult) {
                // Locale.US keeps a dot as the decimal separator in the JSON, and %.2f rounds each
                // score, so 87.456 is written as 87.46.
                String success = "{\"status\":\"success\"," +
                        "\"code\":\"SUCCESS\"," +
                        "\"message\":\"Success\", " +
                        "\"data\":" + String.format(Locale.US, "{\"videoPath\":\"%s\",\"hibiscusConfidence\":%.2f,\"lineConfidence\":%.2f,\"mapConfidence\":%.2f}",
                        videoResult.getFile().getAbsolutePath(), hibiscusConfidence, lineConfidence, mapConfidence) + "}";

                returnSuccessResult(success);
            }
        });
    }

    @Override
    protected FrameProcessor createFrameProcessor() {
        return this::detectFrame;
    }


    private void detectFrame(Frame f) {

        Bitmap bitmap = convertYuvToBitmap(f);
        // Scales to the same width and height, so the result is a same-size copy with no rotation.
        Bitmap rotatedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        // Squashes the frame to inputSize × inputSize without keeping its aspect ratio.
        Bitmap croppedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, inputSize, inputSize, false);

        // Detection runs on every frame, but its results are only used while isRecording is true.
        List<Detector.Recognition> results = detector.detect(croppedBitmap);

        if (isRecording) {
            for (Detector.Recognition res : results) {
                float confidence = res.getConfidence() * 100;
                String label = res.getLabel();
                // Other labels leave the peaks unchanged, though they still reach the threshold
                // check below.
                switch (label) {
                    case "Hibiscus":
                        if (hibiscusConfidence < confidence) {
                            hibiscusConfidence = confidence;
                            Log.d(tag, label + " - " + confidence);
                        }
                        break;
                    case "Line":
                        if (lineConfidence < confidence) {
                            lineConfidence = confidence;
                            Log.d(tag, label + " - " + confidence);
                        }
                        break;
                    case "Map":
                        if (mapConfidence < confidence) {
                            mapConfidence = confidence;
                            Log.d(tag, label + " - " + confidence);
                        }
                        break;

                }
                // The label's colour is only ever set to the highlight here and is never reset.
                if (confidence > threshold) {
                    highlightLabel(label);
                    Log.d(tag, label + " -=============- " + confidence);
                }
            }
        }
    }

    private void highlightLabel(String labelToHighlight) {
        TextView labelView = null;
        // Unknown labels leave labelView null, so nothing is recoloured.
        switch (labelToHighlight) {
            case "Hibiscus":
                labelView = hibiscusLabel;
                break;
            case "Line":
                labelView = lineLabel;
                break;
            case "Map":
                labelView = mapLabel;
                break;
        }

        if (labelView != null) {
            labelView.setTextColor(getResources().getColor(ColorRes.highlight));
        }
    }

    private void startRecording(View v) {
        // Hiding the panel and the record button stops a second recording from starting while one
        // is running.
        countdownText.setVisibility(View.VISIBLE);
        isRecording = true;
        controlPanel.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);

        // The fixed file name means each recording overwrites the previous one in the app's
        // external files directory.
        File outputFile = new File(context.getExternalFilesDir(null), "videoHologram.mp4");
        // Limits the video to 30000 ms so it ends together with the countdown, which then triggers
        // onVideoTaken.
        cameraView.takeVideo(outputFile, durationSeconds * 1000);
    }

    private void onImageClick(View view) {

        returnCanceledResult();
    }

}
