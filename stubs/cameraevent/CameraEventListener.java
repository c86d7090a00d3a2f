// Stand-in for the camera library's listener (outside code). The camera calls these on the main
// thread: onRecordingStart, onRecordingEnd and onVideoTaken in that order for a recording.
package cameraevent;

import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

public abstract class CameraEventListener {
    public void onCameraError(CameraError error) {
    }

    public void onPictureTaken(PictureResult result) {
    }

    public void onRecordingStart() {
    }

    public void onRecordingEnd() {
    }

    public void onVideoTaken(VideoResult result) {
    }
}
