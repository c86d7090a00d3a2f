// Stand-in for the camera library's facing (outside code).
package com.otaliastudios.cameraview.controls;

public enum Facing {
    BACK, FRONT
}
