// Stand-in for Google's face detector (outside code): reports the faces found in the image's
// pixels.
package facedetection;

import java.util.ArrayList;
import java.util.List;

import facepixels.FacePixels;
import input.DetectionImage;
import mlface.MlFace;
import com.google.android.gms.tasks.Task;

public class FaceFinder {
    private final FinderOptions options;

    FaceFinder(FinderOptions options) {
        this.options = options;
    }

    public Task<List<MlFace>> detect(DetectionImage image) {
        if (image == null) {
            return new Task<>(null, new IllegalArgumentException("No image to detect faces in"));
        }
        List<MlFace> faces = new ArrayList<>();
        for (FacePixels.Face face : FacePixels.find(image.getPixels(), image.getWidth(), image.getHeight())) {
            faces.add(new MlFace(face, options.classificationMode == 2));
        }
        return new Task<>(faces, null);
    }

    /** Releases the detector; the pixel analysis holds nothing to release. */
    public void close() {
    }
}
