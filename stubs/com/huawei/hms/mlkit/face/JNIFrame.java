// Stand-in for Huawei's native face detector frame (outside code): the bytes and their layout.
package com.huawei.hms.mlkit.face;

public class JNIFrame {
    byte[] data;
    int format;
    int rotation;
    long timestamp;
    int height;
    int frameId;
    int quadrant;
    int width;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public void setQuadrant(int quadrant) {
        this.quadrant = quadrant;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
