/*
 * An index with one 2D point; FaceExecutor turns each into a LandmarkResult, and toString requires
 * landmark to be set.
 */
package app.face;

import android.graphics.PointF;

import java.util.Locale;

public class FaceLandmark {
    public int index;

    public PointF landmark;

    public int getIndex() {
        return index;
    }

    public PointF getLandmark() {
        return landmark;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
                "iq = %d,{x=%f, y=%f}", index, landmark.x, landmark.y);
    }
}
