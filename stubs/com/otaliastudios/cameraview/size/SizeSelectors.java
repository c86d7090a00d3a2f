// Stand-in for the camera library's size selectors (outside code): the names the code combines;
// the stand-in camera's pictures keep the size of the image it sees.
package com.otaliastudios.cameraview.size;

public final class SizeSelectors {
    private SizeSelectors() {
    }

    public static SizeSelector and(SizeSelector... selectors) {
        // Each selector here ignores its arguments, while the library's selectors narrow the sizes
        // the camera offers.
        return new SizeSelector() {
        };
    }

    public static SizeSelector aspectRatio(AspectRatio ratio, float delta) {
        return new SizeSelector() {
        };
    }

    public static SizeSelector biggest() {
        return new SizeSelector() {
        };
    }

    public static SizeSelector maxWidth(int width) {
        return new SizeSelector() {
        };
    }

    public static SizeSelector or(SizeSelector... selectors) {
        return new SizeSelector() {
        };
    }
}
