/*
 * Takes the video encoder's result string and records whether it equals "success". It then closes
 * the progress dialog and logs the time elapsed since startTime. Whatever the outcome, it starts
 * the liveness upload with the original camera VideoResult.
 */
package com.obrarel.ekyc110.faceliveness;

import android.util.Log;

import core.EncodeCallback;

class ConvertCallback implements EncodeCallback {
    final FaceLivenessMatchingAuto owner;
    final long startTime;
    final com.otaliastudios.cameraview.VideoResult video;

    ConvertCallback(FaceLivenessMatchingAuto owner, long startTime, com.otaliastudios.cameraview.VideoResult video) {
        this.owner = owner;
        this.startTime = startTime;
        this.video = video;
    }

    @Override
    public void onResult(String result) {
        FaceLivenessMatchingAuto.setExtractionSuccess(owner, result.equals("success"));

        owner.hideProgressDialog();
        if (!result.equals("success")) {
            Log.e("faceImage", result);
        }

        Log.d("faceImage", "Elapsed time: " + (System.currentTimeMillis() - startTime));
        FaceLivenessMatchingAuto.uploadVideo(owner, video);
    }
}
