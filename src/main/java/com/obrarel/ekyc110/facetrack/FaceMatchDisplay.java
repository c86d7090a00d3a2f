/*
 * Shows the face image held in EkycSdk.capturedFace and, on submit, sends it to the face-match
 * service, returning the server response as the result. FaceMatch must set capturedFace before
 * starting this activity. Closing clears the shared image and returns a canceled result with no
 * data, which FaceMatch treats as a retake.
 */
package com.obrarel.ekyc110.facetrack;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import ekyc.R;

import callback.ResultCallback;

import app.camera.BaseLocationActivity;
import core.EkycSdk;

public class FaceMatchDisplay extends BaseLocationActivity {
    Button closeButton,submitButton;
    ImageView previewImage;

    public void cancel(){
        // Clearing the shared image keeps a discarded capture from being shown or matched later.
        EkycSdk.capturedFace = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initViews() {
        Toolbar toolbar = findViewById(R.id.ekyc_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.ekyc_title);

        previewImage = findViewById(R.id.previewImage);
        // The preview shows the same shared bitmap that uploadFaceMatch later sends.
        previewImage.setImageBitmap(EkycSdk.capturedFace);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(view -> onSubmitClicked(view));

    }

    private void onCloseClicked(View view) {
        cancel();
    }

    private void onSubmitClicked(View view) {
        Log.e(tag,"CALLING WISE AI KYC CHECKING");

        uploadFaceMatch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ekyc_preview_activity);
        view = findViewById(R.id.imageBaseView);
        initViews();
    }

    public void uploadFaceMatch() {
        if (!EkycSdk.client.isReady()) {
            // Without a ready client session the request cannot start, so the caller gets an error
            // before any progress dialog is shown.
            returnErrorResult(getResources().getString(R.string.ekyc_error_invalid_session));
            return;
        }

        showProgress("",getString(R.string.ekyc_message_matching_submitting));

        ResultCallback listener = new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                hideProgressDialog();
                // The server response is returned unchanged as the success result, which FaceMatch
                // passes on to its own caller.
                returnSuccessResult((String)object);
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
            EkycSdk.client.matchFace(EkycSdk.capturedFace, getSdkInfo()).setCallback(listener).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }
}
