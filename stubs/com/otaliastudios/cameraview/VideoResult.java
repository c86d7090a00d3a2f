// Stand-in for the camera library's video result (outside code): the recorded file. Public, so a
// caller can hand a recorded file to a screen (FaceLivenessDisplay.setVideoResult).
package com.otaliastudios.cameraview;

import java.io.File;

public class VideoResult {
    private final File file;
    private final boolean snapshot;

    public VideoResult(File file, boolean snapshot) {
        this.file = file;
        this.snapshot = snapshot;
    }

    public File getFile() {
        return file;
    }

    /** False: the stand-in records full-size video, not a snapshot of the preview. */
    public boolean isSnapshot() {
        return snapshot;
    }
}
