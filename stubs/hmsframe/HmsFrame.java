// Stand-in for Huawei's analyzer frame (outside code): the frame's pixels, turned upright by the
// given clockwise quadrant.
package hmsframe;

import android.media.Image;

import java.nio.ByteBuffer;

import facepixels.FacePixels;
import facepixels.UprightFrame;

public class HmsFrame extends UprightFrame {
    private HmsFrame(int[] pixels, int width, int height, int quadrant) {
        super(pixels, width, height, quadrant);
    }

    /**
     * Only NV21 (format 17) bytes are read.
     */
    public static HmsFrame fromByteBuffer(ByteBuffer buffer, Property property) {
        if (property.formatType != 17) {
            throw new IllegalArgumentException("Unsupported frame format " + property.formatType);
        }
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return new HmsFrame(FacePixels.fromNv21(data, property.width, property.height), property.width, property.height, property.quadrant);
    }

    public static HmsFrame fromMediaImage(Image image, int quadrant) {
        return new HmsFrame(FacePixels.fromImage(image), image.getWidth(), image.getHeight(), quadrant);
    }

    public static class Property {
        final int formatType;
        final int width;
        final int height;
        final int quadrant;

        private Property(Builder builder) {
            formatType = builder.formatType;
            width = builder.width;
            height = builder.height;
            quadrant = builder.quadrant;
        }

        public static class Builder {
            private int formatType = 17;
            private int width;
            private int height;
            private int quadrant;

            public Builder setFormatType(int formatType) {
                this.formatType = formatType;
                return this;
            }

            public Builder setWidth(int width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(int height) {
                this.height = height;
                return this;
            }

            public Builder setQuadrant(int quadrant) {
                this.quadrant = quadrant;
                return this;
            }

            public Property create() {
                return new Property(this);
            }
        }
    }
}
