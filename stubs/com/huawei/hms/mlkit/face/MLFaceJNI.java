// Stand-in for Huawei's native face detector (outside code; a native library in reality): fills
// FaceInfo with the faces found in the frame's pixels.
package com.huawei.hms.mlkit.face;

import android.content.Context;
import android.graphics.PointF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.face.FaceContour;
import app.face.FaceInfo;
import app.face.FaceLandmark;
import detection.ContourPoint;
import facepixels.FacePixels;

public class MLFaceJNI {
    /**
     * Option bits of the last initialize; 16 keeps only the largest face.
     */
    private static int options;

    /**
     * The model directory. The pixel analysis needs no model files, so it is only created.
     */
    public static List<String> getModelDirs(Context context) {
        File dir = new File(context.getFilesDir(), "hms-face-model");
        dir.mkdirs();
        return Collections.singletonList(dir.getAbsolutePath());
    }

    /**
     * Returns 0 when every model directory exists, -1 otherwise.
     */
    public static int initialize(int options, String[] modelDirs) {
        for (String dir : modelDirs) {
            if (!new File(dir).isDirectory()) {
                return -1;
            }
        }
        MLFaceJNI.options = options;
        return 0;
    }

    public static void unloadModel() {
        options = 0;
    }

    /**
     * Reads the frame as three bytes per pixel when it holds width*height*3 bytes, as NV21
     * otherwise, turns it upright by its quadrant and adds one FaceInfo per face found.
     */
    public void execute(JNIFrame frame, List<FaceInfo> faces) {
        int[] argb = frame.data.length >= frame.width * frame.height * 3
                ? FacePixels.fromPacked(frame.data, frame.width, frame.height)
                : FacePixels.fromNv21(frame.data, frame.width, frame.height);
        boolean turned = frame.quadrant % 2 == 1;
        List<FacePixels.Face> found = FacePixels.find(FacePixels.upright(argb, frame.width, frame.height, frame.quadrant),
                turned ? frame.height : frame.width, turned ? frame.width : frame.height);
        if ((options & 16) != 0 && found.size() > 1) {
            found = found.subList(0, 1);
        }
        for (FacePixels.Face face : found) {
            FaceInfo info = new FaceInfo();
            info.faceId = faces.size();
            info.point = new PointF(face.box.left, face.box.top);
            info.width = face.box.width();
            info.height = face.box.height();
            // Huawei's sign: positive when the head is turned down.
            info.eulerX = -face.eulerX;
            info.eulerY = face.eulerY;
            info.eulerZ = face.eulerZ;
            info.trackAngle = face.eulerZ;
            info.leftEye = info.leftEyeOpen = face.leftEyeOpen;
            info.rightEye = info.rightEyeOpen = face.rightEyeOpen;
            info.smile = face.smiling;
            info.neutral = 1f - face.smiling;
            info.mouthOpen = face.mouthOpen;
            info.contours = new ArrayList<>();
            info.boundaryPoints = new ArrayList<>();
            for (PointF p : face.outline) {
                info.contours.add(new ContourPoint(p.x, p.y));
                info.boundaryPoints.add(p);
            }
            FaceContour outline = new FaceContour();
            outline.points = face.outline;
            info.faceContours = new ArrayList<>(Collections.singletonList(outline));
            info.landmarks = new ArrayList<>();
            info.points = new ArrayList<>();
            PointF[] marks = {face.leftEye, face.rightEye, face.nose, face.mouth};
            for (int i = 0; i < marks.length; i++) {
                if (marks[i] != null) {
                    FaceLandmark landmark = new FaceLandmark();
                    landmark.index = i;
                    landmark.landmark = marks[i];
                    info.landmarks.add(landmark);
                    info.points.add(marks[i]);
                }
            }
            faces.add(info);
        }
    }
}
