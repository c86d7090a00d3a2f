// Stand-in for the frame the face detectors read (outside code; Google's and Huawei's input images
// build on it): the frame's pixels, turned upright by the given clockwise quadrants.
package facepixels;

public class UprightFrame {
    private final int[] pixels;
    private final int width;
    private final int height;

    protected UprightFrame(int[] pixels, int width, int height, int quadrants) {
        this.pixels = FacePixels.upright(pixels, width, height, quadrants);
        this.width = quadrants % 2 == 0 ? width : height;
        this.height = quadrants % 2 == 0 ? height : width;
    }

    /**
     * Upright width and height.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Upright ARGB pixels, row by row.
     */
    public int[] getPixels() {
        return pixels;
    }
}
