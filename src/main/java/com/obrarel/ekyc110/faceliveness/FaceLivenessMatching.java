/*
 * Records a short video for a face-liveness check and sends it to be matched, returning both
 * results to the caller. onCreate checks the client session, reads the EXPORT_FACE and
 * CAMERA_FACING extras, and calls setupCamera directly or once camera and microphone permissions
 * are granted. The start button runs a prepare countdown that begins recording when it ends. When
 * recording starts, a second countdown updates the on-screen count and takes a picture snapshot
 * partway through. When the video is taken, the UI is reset and the file is uploaded with
 * matchLiveness, and a successful response finishes the activity with a JSON result.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

import ekyc.R;

import app.camera.BaseLocationActivity;
import com.otaliastudios.cameraview.CameraListener;
import callback.ResultCallback;
import core.EkycSdk;

import java.io.File;

public class FaceLivenessMatching extends BaseLocationActivity{
    protected CameraView cameraView;
    ImageView backButton;
    Button startButton;
    ProgressBar progressBar;
    TextView instructionText;
    TextView resultText;
    TextView livenessText;
    RelativeLayout resultLayout;

    String livenessResult;
    String matchingResult;

    /**
     * Length of the countdown before recording starts; prepareCountdown counts down from it and is
     * reset to it.
     */
    int prepareSeconds = 3;
    /**
     * Length of the on-screen liveness countdown; livenessCountdown counts down from it and is
     * reset to it when the timer finishes.
     */
    int livenessSeconds = 5;
    /**
     * Read from a resource in setupCamera and passed to takeVideo in milliseconds as the recording
     * length.
     */
    int recordSeconds;
    int prepareCountdown = prepareSeconds;
    int livenessCountdown = livenessSeconds;
    CountDownTimer livenessTimer;
    CountDownTimer prepareTimer;

    /**
     * Passed to matchLiveness with the video; it comes from the EXPORT_FACE extra, false when
     * absent.
     */
    boolean exportFace;

    private final String[] requiredPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
    };

    /**
     * onCreate replaces this default with the CAMERA_FACING extra before setupCamera reads it.
     */
    private String cameraFacing = "FRONT";

    protected void setupCamera() {
        recordSeconds = getResources().getInteger(R.integer.default_record_seconds);

        cameraView = findViewById(R.id.cameraView);
        // Tying the camera to the activity lifecycle opens and closes it with the activity;
        // onPause and onResume also close and open it.
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(parseCameraFacing(cameraFacing));
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult picture) {

            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // The liveness countdown is started by the recording itself, not by the prepare
                // timer, so it lines up with the captured video.
                livenessTimer.start();
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                instructionText.setText(R.string.ekyc_msg_prepare);
                startButton.setActivated(false);
                super.onVideoTaken(result);
                resultText.setVisibility(View.GONE);
                livenessText.setVisibility(View.GONE);
                // The count and result texts are hidden before the upload starts.
                onLivenessFinished(result);
            }
        });

        progressBar = findViewById(R.id.progressBar);

        startButton = findViewById(R.id.captureButton);
        startButton.setVisibility(View.VISIBLE);
        startButton.setOnClickListener(view -> onStartClicked(view));

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> onBackClicked(view));

        instructionText = findViewById(R.id.instructionText);
        instructionText.setText(R.string.ekyc_message_prompt);
        resultText = findViewById(R.id.resultText);
        resultLayout = findViewById(R.id.resultLayout);
        livenessText = findViewById(R.id.livenessText);
        // Ticks about once a second for prepareSeconds (3000 ms), then starts recording in
        // onFinish.
        prepareTimer = new CountDownTimer(prepareSeconds*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The timer is created on the main thread, so onTick already runs there and
                // runOnUiThread runs the update at once; the text shows the value before the
                // decrement, so the first tick shows 3.
                runOnUiThread(() -> updateCountdownText());
                prepareCountdown--;
            }

            public void onFinish() {
                runOnUiThread(() -> showResultLayout());
                // Every attempt writes the same file name in the app's external files folder, and
                // recording stops by itself after recordSeconds * 1000 ms.
                cameraView.takeVideo(new File(getExternalFilesDir(null), "video.mp4"), recordSeconds * 1000);
                // Reset so the next start counts down from prepareSeconds again.
                prepareCountdown = prepareSeconds;
            }

            private void showResultLayout(){
                instructionText.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.VISIBLE);
            }

            private void updateCountdownText() {
                instructionText.setText(getResources().getString(R.string.ekyc_msg_prepare_timer,prepareCountdown));
            }
        };

        livenessTimer = new CountDownTimer(livenessSeconds*1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                runOnUiThread(() -> updateLivenessText());

                // updateLivenessText runs at once on the main thread and decrements first, so the
                // count goes 5 to 4 on the first tick and 4 to 3 on the second, and the snapshot
                // is taken on that second tick.
                if (livenessCountdown == 3) {
                    cameraView.takePictureSnapshot();
                }
            }

            @Override
            public void onFinish() {
                // Reset so the next recording counts down from livenessSeconds again.
                livenessCountdown = livenessSeconds;
            }

            private void updateLivenessText(){
                --livenessCountdown;
                livenessText.setText(getResources().getString(R.string.ekyc_msg_liveness_count, livenessCountdown));
            }
        };
    }

    private void onStartClicked(View view) {
        progressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        // From here the prepare timer drives recording, the liveness countdown and, through
        // onVideoTaken, the upload.
        prepareTimer.start();
    }

    private void onBackClicked(View view) {
        returnCanceledResult();
    }

    void finishWithResult() {
        // Both values are inserted as they are, without quotes, so each must already be JSON text
        // for the result to be valid JSON.
        returnSuccessResult(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}",matchingResult,livenessResult));
    }

    protected void resetUi() {
        // Resetting here lets the user start another attempt while the previous video uploads.
        prepareCountdown = prepareSeconds;
        startButton.setActivated(true);
        progressBar.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        instructionText.setText(R.string.ekyc_msg_ready);
    }

    protected void onLivenessFinished(VideoResult result) {
        resetUi();
        uploadLivenessVideo(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ekyc_face_liveness_matching_activity);
        view = findViewById(R.id.cameraBaseView);

        // Returning before setupCamera leaves cameraView null, which onPause, onResume and
        // onDestroy check for.
        if (!EkycSdk.client.isReady()) {
            returnErrorResult("Invalid session");
            return;
        }

        Intent originIntent = getIntent();
        exportFace = originIntent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = originIntent.getStringExtra("CAMERA_FACING");

        if (EkycSdk.hasPermissions(context,requiredPermissions)) {
            setupCamera();
        } else {
            // Request code 10 is matched in onRequestPermissionsResult, which calls setupCamera
            // once both permissions are granted.
            ActivityCompat.requestPermissions(this,requiredPermissions, 10);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraView is set only in setupCamera, which also creates both timers, so they exist
        // here; cancelling them keeps a pending countdown from starting a recording after destroy.
        if (cameraView != null) {
            cameraView.destroy();
            prepareTimer.cancel();
            livenessTimer.cancel();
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
        if (requestCode == 10) {
            try {
                // Both permissions are checked again instead of reading grantResults; if either is
                // missing the activity ends with an error.
                if (EkycSdk.hasPermissions(context,requiredPermissions)) {
                    setupCamera();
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

    private void uploadLivenessVideo(VideoResult result) {
        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(R.string.ekyc_error_invalid_session));
            return;
        }

        showProgress("",getString(R.string.ekyc_message_video_submitting));

        ResultCallback listener = new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                hideProgressDialog();
                matchingResult = (String)object;
                // livenessResult is the same response with a "videoPath" field for the recorded
                // file, while matchingResult keeps the raw response.
                livenessResult = EkycSdk.appendField(matchingResult, "videoPath", result.getFile().getAbsolutePath());
                finishWithResult();
            }

            @Override
            public void onError(Exception e) {
                hideProgressDialog();

                returnErrorResult(e.getMessage());
            }
        };

        try {
            // Catches failures thrown while building or starting the request; failures after it
            // starts arrive through onError.
            EkycSdk.client.matchLiveness(result.getFile(),exportFace,getSdkInfo()).setCallback(listener).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }
}
