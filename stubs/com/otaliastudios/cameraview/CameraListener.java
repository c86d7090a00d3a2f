// Stand-in for the camera library's listener (outside code). The camera calls these on the main
// thread: onVideoRecordingStart, onVideoRecordingEnd and onVideoTaken in that order for a recording.
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

public abstract class CameraListener {
    /**
     * The library's onCameraOpened and onCameraClosed have no counterpart here.
     */
    public void onCameraError(CameraException error) {
    }

    public void onPictureTaken(PictureResult result) {
    }

    public void onVideoRecordingStart() {
    }

    public void onVideoRecordingEnd() {
    }

    public void onVideoTaken(VideoResult result) {
    }
}
