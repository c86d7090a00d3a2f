/*
 * Plays back a recorded liveness video and, on submit, sends it to the eKYC liveness check,
 * handing the result back to the caller. The video comes from a static VideoResult that must be
 * set through setVideoResult before the activity starts. onCreate lays out the screen, then
 * initViews wires the player and buttons, and it finishes the activity at once if no result was
 * set. Playback starts when the user taps the video, or the overlay shown after it ends. Submit
 * checks the session and uploads the file, then returns either the response with the file path
 * added or an error.
 */
package com.obrarel.ekyc110.faceliveness;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.otaliastudios.cameraview.VideoResult;

import ekyc.R;

import app.camera.BaseLocationActivity;
import callback.ResultCallback;
import core.EkycSdk;

public class FaceLivenessDisplay extends BaseLocationActivity {
    Button closeButton;
    Button submitButton;
    RelativeLayout playOverlay;
    /**
     * Static so it outlives an activity instance across configuration changes; onDestroy clears it
     * only when the activity is really finishing.
     */
    private static VideoResult videoResult;
    private VideoView videoView;
    /**
     * Set only on a successful upload, to the server response with the local file path appended.
     */
    String videoPath;

    public static void setVideoResult(VideoResult result) {
        videoResult = result;
    }

    static VideoResult getVideoResult() {
        return videoResult;
    }

    public void cancel(){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initViews() {
        Toolbar toolbar = findViewById(R.id.ekyc_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.ekyc_title);

        final VideoResult result = videoResult;

        // Without a recorded video there is nothing to play or submit, so the screen closes before
        // any view is wired.
        if (result == null) {
            finish();
            return;
        }

        videoView = findViewById(R.id.video);

        videoView.setOnClickListener(v -> onVideoClicked(v));
        videoView.setVideoURI(Uri.fromFile(result.getFile()));
        // The local result is captured so the prepared callback does not depend on the static
        // field, which onDestroy may clear.
        videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(result, mediaPlayer));
        videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(mediaPlayer));

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> onCloseClicked(v));

        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(v -> onSubmitClicked(v));

        playOverlay = findViewById(R.id.playOverlay);
        playOverlay.setOnClickListener(view -> onPlayOverlayClicked(view));
    }

    @Override
    public void onBackPressed() {
        // Leave only after the user confirms in the dialog
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> confirmExit(dialog, which);
        buildAlertDialog("Exit","Do you want to exit the process?")
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, null).create().show();
    }

    private void confirmExit(DialogInterface dialog, int which) {
        returnCanceledResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ekyc_video_preview_activity);
        view = findViewById(R.id.videoBaseView);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On rotation the recreated activity must still find the same video, so the static result
        // is kept.
        if (!isChangingConfigurations()) {
            setVideoResult(null);
        }
    }

    private void onVideoClicked(View view) {
        playVideo();
    }

    void playVideo() {
        // Tapping during playback is ignored, so it does not restart the video.
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    private void onVideoPrepared(VideoResult result, MediaPlayer mediaPlayer) {
        // Keep the video's aspect ratio at the view's current width
        ViewGroup.LayoutParams videoViewParams = videoView.getLayoutParams();
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        // The height follows the video's aspect ratio at the view's current width, e.g. a 1080 px
        // wide view and a 640x480 video give 1080 * (480 / 640) = 810 px.
        videoViewParams.height = (int) (videoView.getWidth() * (videoHeight / videoWidth));
        videoView.setLayoutParams(videoViewParams);

        // The full frame size is logged only for snapshot recordings.
        if (result.isSnapshot()) {
            Log.e("VideoPreview", "The video full size is " + videoWidth + "x" + videoHeight);
        }
    }

    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        // The overlay reappears when playback ends; tapping it hides it again and replays.
        playOverlay.setVisibility(View.VISIBLE);
    }

    private void onCloseClicked(View view) {
        cancel();
    }

    private void onSubmitClicked(View view) {
        Log.e(tag,"CALLING WISE AI KYC CHECKING");

        uploadVideo();
    }

    private void onPlayOverlayClicked(View view) {
        playOverlay.setVisibility(View.GONE);
        playVideo();
    }

    private void uploadVideo() {
        // Without a ready client session the upload cannot start, so the caller gets an error
        // before any progress dialog is shown.
        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(R.string.ekyc_error_invalid_session));
            return;
        }

        showProgress("",getString(R.string.ekyc_message_video_submitting));

        ResultCallback listener = new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                hideProgressDialog();
                // The server response is passed on with an added "videoPath" field holding the
                // recorded file's absolute path.
                videoPath = EkycSdk.appendField((String) object, "videoPath", getVideoResult().getFile().getAbsolutePath());
                returnSuccessResult(videoPath);
            }

            @Override
            public void onError(Exception e) {
                hideProgressDialog();

                returnErrorResult(e.getMessage());
            }
        };

        try {
            EkycSdk.client.checkLiveness(videoResult.getFile(), getSdkInfo()).setCallback(listener).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }
}
