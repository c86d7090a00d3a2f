// Stand-in for the camera library's error (outside code): why the camera failed.
package cameraevent;

public class CameraError extends RuntimeException {
    public CameraError(String message, Throwable cause) {
        super(message, cause);
    }
}
