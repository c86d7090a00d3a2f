// Stand-in for Huawei's analyzer frame (outside code): the frame's pixels, turned upright by the
// given clockwise quadrant.
package com.huawei.hms.mlsdk.common;

import android.media.Image;

import java.nio.ByteBuffer;

import facepixels.FacePixels;
import facepixels.UprightFrame;

public class MLFrame extends UprightFrame {
    private MLFrame(int[] pixels, int width, int height, int quadrant) {
        super(pixels, width, height, quadrant);
    }

    /**
     * Only NV21 (format 17) bytes are read.
     */
    public static MLFrame fromByteBuffer(ByteBuffer buffer, Property property) {
        if (property.formatType != 17) {
            throw new IllegalArgumentException("Unsupported frame format " + property.formatType);
        }
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return new MLFrame(FacePixels.fromNv21(data, property.width, property.height), property.width, property.height, property.quadrant);
    }

    public static MLFrame fromMediaImage(Image image, int quadrant) {
        return new MLFrame(FacePixels.fromImage(image), image.getWidth(), image.getHeight(), quadrant);
    }

    public static class Property {
        final int formatType;
        final int width;
        final int height;
        final int quadrant;

        private Property(Creator creator) {
            formatType = creator.formatType;
            width = creator.width;
            height = creator.height;
            quadrant = creator.quadrant;
        }

        public static class Creator {
            private int formatType = 17;
            private int width;
            private int height;
            private int quadrant;

            public Creator setFormatType(int formatType) {
                this.formatType = formatType;
                return this;
            }

            public Creator setWidth(int width) {
                this.width = width;
                return this;
            }

            public Creator setHeight(int height) {
                this.height = height;
                return this;
            }

            public Creator setQuadrant(int quadrant) {
                this.quadrant = quadrant;
                return this;
            }

            public Property create() {
                return new Property(this);
            }
        }
    }
}
