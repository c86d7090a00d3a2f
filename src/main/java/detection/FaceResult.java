/*
 * A plain record with no logic: every field is public and mutable, numbers start at zero, and
 * position and all the lists stay null until whoever fills the record sets them, so readers must
 * handle null. Only trackingId, id and age are integers; every other number is a float.
 */
package detection;

import android.graphics.PointF;

import java.util.List;

/**
 * One face as FaceExecutor.detectFaces reports it.
 */
public class FaceResult {
    public int trackingId;
    public int id;
    public float width;
    public float height;
    public PointF position;
    public float eulerX;
    public float eulerY;
    public float eulerZ;
    public float leftEye;
    public float rightEye;
    public float smile;
    public float neutral;
    public float angry;
    public float disgust;
    public float fear;
    public float sad;
    public float surprise;
    public float sunGlass;
    public float sex;
    public float hats;
    public float moustache;
    public int age;
    public List<PointF> points;
    public List<ContourPoint> contours;
    public float mouthOpen;
    public float leftEyeOpen;
    public float rightEyeOpen;
    public List<ContourPoint> outlines;
    public List<PointF> boundaryPoints;
    public List<ContourResult> faceContours;
    public List<LandmarkResult> landmarks;
}
