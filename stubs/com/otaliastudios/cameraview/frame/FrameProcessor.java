// Stand-in for the camera library's frame processor (outside code): called with each preview
// frame while the camera is open.
package com.otaliastudios.cameraview.frame;

public interface FrameProcessor {
    void process(Frame frame);
}
