/*
 * A mutable record: index starts at zero, and both position and point stay null until set.
 */
package detection;

import android.graphics.PointF;

/**
 * One landmark of a detected face.
 */
public class LandmarkResult {
    public int index;
    public Point3 position;
    public PointF point;
}
