/*
 * An index plus outline points for one face contour, read by FaceExecutor when it builds contour
 * results.
 */
package app.face;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.Locale;

public class FaceContour {
    public int index;

    public PointF[] points;

    public int getIndex() {
        return index;
    }

    /**
     * Returns a shallow copy that shares the same PointF objects, or an empty array when points is
     * null, so callers never get null.
     */
    public PointF[] getPoints() {
        return points != null ? Arrays.copyOf(points, points.length) : new PointF[0];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "iq = %d", index));
        if (points != null) {
            for (int j = 0; j < points.length; j++) {
                sb.append(String.format(Locale.ROOT, ",{x=%f, y=%f}", points[j].x, points[j].y));
            }
        }
        return sb.toString();
    }
}
