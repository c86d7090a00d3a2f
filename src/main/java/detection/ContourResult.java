/*
 * Plain holder for one face contour: an index, a list of Point3 and a PointF array, each set and
 * read through its own accessor. The two point forms are stored separately, and setting one leaves
 * the other unchanged.
 */
package detection;

import android.graphics.PointF;

import java.util.List;

/**
 * One contour of a detected face: its index and its points.
 */
public class ContourResult {
    private int index;
    private List<Point3> points;
    private PointF[] pointArray;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<Point3> getPoints() {
        return points;
    }

    public void setPoints(List<Point3> points) {
        this.points = points;
    }

    public PointF[] getPointArray() {
        return pointArray;
    }

    public void setPointArray(PointF[] pointArray) {
        this.pointArray = pointArray;
    }
}
