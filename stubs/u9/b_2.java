// Stand-in for Google's vision image metadata (outside code): size, format and rotation of a
// frame's bytes.
package u9;

public class b_2 {
    private final int width;
    private final int height;
    private final int format;
    private final int rotation;

    private b_2(int width, int height, int format, int rotation) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    /** Quarter turns clockwise (0 to 3) that make the frame upright. */
    public int getRotation() {
        return rotation;
    }

    public static class a_2 {
        private int width;
        private int height;
        private int format;
        private int rotation;

        public a_2 e(int width) {
            this.width = width;
            return this;
        }

        public a_2 c(int height) {
            this.height = height;
            return this;
        }

        public a_2 b(int format) {
            this.format = format;
            return this;
        }

        public a_2 d(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public b_2 a() {
            return new b_2(width, height, format, rotation);
        }
    }
}
