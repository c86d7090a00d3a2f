// Stand-in for Google's face detector (outside code): reports the faces found in the image's
// pixels.
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.List;

import facepixels.FacePixels;
import com.google.mlkit.vision.common.InputImage;
import com.google.android.gms.tasks.Task;

public class FaceDetector {
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (image == null) {
            return new Task<>(null, new IllegalArgumentException("No image to detect faces in"));
        }
        List<Face> faces = new ArrayList<>();
        for (FacePixels.Face face : FacePixels.find(image.getPixels(), image.getWidth(), image.getHeight())) {
            // Only classificationMode is read; the performance and landmark modes change nothing
            // here, unlike in ML Kit.
            faces.add(new Face(face, options.classificationMode == 2));
        }
        return new Task<>(faces, null);
    }

    /** Releases the detector; the pixel analysis holds nothing to release. */
    public void close() {
    }
}
