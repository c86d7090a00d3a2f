// Stand-in for the camera library's flash setting (outside code).
package com.otaliastudios.cameraview.controls;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
