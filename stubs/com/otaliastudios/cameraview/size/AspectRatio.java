// Stand-in for the camera library's aspect ratio (outside code): a name for size selectors.
package com.otaliastudios.cameraview.size;

public class AspectRatio {
    private AspectRatio() {
    }

    public static AspectRatio of(int x, int y) {
        // Both numbers are ignored, unlike the library, whose ratio keeps them.
        return new AspectRatio();
    }
}
