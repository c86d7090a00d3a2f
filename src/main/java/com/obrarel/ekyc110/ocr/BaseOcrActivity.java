/*
 * Base for the OCR camera screens. onCreate clears EkycSdk.lastResult and reads MANUAL_CAPTURE,
 * which defaults to true. setupViews uses that flag to show or hide the capture button, which
 * calls capturePhoto. Subclasses must run super.onCreate before setupViews so the flag is set when
 * the button is configured. When a launched activity returns OK, OK is passed on and the screen
 * finishes; an ERROR status forwards its MESSAGE.
 */
package com.obrarel.ekyc110.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.camera.BaseCameraActivity;
import core.EkycSdk;
import res.StringRes;
import res.ViewIdRes;

public abstract class BaseOcrActivity extends BaseCameraActivity {
    TextView statusText;
    Button captureButton;
    boolean manualCapture;

    private void onCaptureClicked(View v) {
        capturePhoto();
    }

    void setupViews() {
        captureButton = findViewById(ViewIdRes.capture_button);
        captureButton.setOnClickListener(this::onCaptureClicked);

        if (!manualCapture)
            captureButton.setVisibility(View.GONE);

        imageView = findViewById(ViewIdRes.frame_image);
        statusText = findViewById(ViewIdRes.status_text);
        statusText.setText(StringRes.scan_mykad_front);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other non-OK result that lacks an ERROR status is ignored, and the screen stays
        // open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (data != null && "ERROR".equals(data.getStringExtra("STATUS"))) {
            returnErrorResult(data.getStringExtra("MESSAGE"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EkycSdk.lastResult = null;

        Intent intent = getIntent();
        manualCapture = intent.getBooleanExtra("MANUAL_CAPTURE", true);
    }
}
