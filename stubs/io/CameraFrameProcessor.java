// Stand-in for the camera library's frame processor (outside code): called with each preview
// frame while the camera is open.
package io;

public interface CameraFrameProcessor {
    void process(CameraFrame frame);
}
