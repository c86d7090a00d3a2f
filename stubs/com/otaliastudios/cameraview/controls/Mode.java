// Stand-in for the camera library's mode (outside code).
package com.otaliastudios.cameraview.controls;

public enum Mode {
    PICTURE, VIDEO
}
