/*
 * Captures a front-camera photo, processes it into the shared EkycSdk.capturedFace and opens
 * FaceMatchDisplay to review and upload it. The capture button calls capturePhoto from
 * BaseCameraActivity, and the picture comes back to onPictureTaken. The display's outcome comes
 * back under request code 4899. Success is passed on to this activity's caller and an explicit
 * error is reported. Any other result leaves this screen open for another capture.
 */
package com.obrarel.ekyc110.facetrack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;

import ekyc.R;

import java.util.Objects;

import app.camera.BaseCameraActivity;
import core.EkycSdk;
import core.ImageProcessor;

public class FaceMatch extends BaseCameraActivity {

    Button captureButton;
    TextView statusText;
    boolean displayLaunched = false;

    @Override
    public void onPictureTaken(PictureResult picture) {
        // toBitmap decodes the picture and hands the bitmap to the callback rather than returning
        // it.
        picture.toBitmap(bitmap -> onBitmapCaptured(bitmap));
    }

    private void onBitmapCaptured(Bitmap bitmap) {
        // Stored in EkycSdk because FaceMatchDisplay reads the image from there, not from the
        // intent.
        EkycSdk.capturedFace = new ImageProcessor().process(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),bitmap);
        openMatchDisplay();
        hideProgressDialog();
    }

    void initViews() {
        statusText = findViewById(R.id.statusText);

        captureButton = findViewById(R.id.captureButton);
        captureButton.setOnClickListener(view -> onCaptureClicked(view));
    }

    private void onCaptureClicked(View view) {
        capturePhoto();
    }

    public void openMatchDisplay() {
        displayLaunched = true;
        Intent matchDisplay = new Intent(this,FaceMatchDisplay.class);
        // The request code 4899 must match the check in onActivityResult for the display's outcome
        // to be handled.
        startActivityForResult(matchDisplay,4899);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4899) {
            if (resultCode == RESULT_OK) {
                // The display's result intent is passed through unchanged to this activity's
                // caller.
                setResult(RESULT_OK,data);
                finish();
            } else {
                // A plain cancel from the display carries no data, so nothing happens and the user
                // can capture again.
                if (data != null) {
                    if (data.hasExtra("STATUS") && data.hasExtra("MESSAGE")) {
                        if (Objects.equals(data.getStringExtra("STATUS"), "ERROR")) {
                            returnErrorResult(data.getStringExtra("MESSAGE"));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ekyc_face_match_activity);
        view = findViewById(R.id.cameraBaseView);
        // cameraView is found before the session check, so it is assigned even when the activity
        // ends with an error.
        cameraView = findViewById(R.id.cameraView);
        if (!EkycSdk.client.isReady()) {
            returnErrorResult("Invalid session");
            return;
        }
        setupCamera();
        // Facing is set after setupCamera, so it replaces whatever facing the base setup chose.
        cameraView.setFacing(Facing.FRONT);
        initViews();
    }
}
