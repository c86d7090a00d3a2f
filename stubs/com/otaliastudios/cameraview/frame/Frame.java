// Stand-in for the camera library's preview frame (outside code): one NV21 picture of what the
// camera sees, with its size and the rotation that turns it upright.
package com.otaliastudios.cameraview.frame;

import android.util.Size;

public class Frame {
    private final Object data;
    private final Size size;
    private final int rotationToUser;

    public Frame(Object data, Size size, int rotationToUser) {
        this.data = data;
        this.size = size;
        this.rotationToUser = rotationToUser;
    }

    /** The NV21 bytes (byte[]), or an android.media.Image. */
    public Object getData() {
        // Typed Object, unlike the library's generic getData, so callers cast the result
        // themselves.
        return data;
    }

    public Class<?> getDataClass() {
        return data.getClass();
    }

    public Size getSize() {
        return size;
    }

    /** Clockwise degrees (0, 90, 180, 270) that turn the frame upright for the user. */
    public int getRotationToUser() {
        return rotationToUser;
    }
}
