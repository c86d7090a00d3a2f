// Stand-in for the camera library's mode (outside code).
package controls;

public enum CaptureMode {
    PICTURE, VIDEO
}
