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

    public void a(byte[] data) {
        this.data = data;
    }

    public void b(int format) {
        this.format = format;
    }

    public void c(int rotation) {
        this.rotation = rotation;
    }

    public void d(long timestamp) {
        this.timestamp = timestamp;
    }

    public void e(int height) {
        this.height = height;
    }

    public void f(int frameId) {
        this.frameId = frameId;
    }

    public void g(int quadrant) {
        this.quadrant = quadrant;
    }

    public void h(int width) {
        this.width = width;
    }
}
