// Stand-in for the camera library's error (outside code): why the camera failed.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    /**
     * Carries only a message and a cause, unlike the library's exception, whose getReason gives
     * the kind of failure.
     */
    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}
