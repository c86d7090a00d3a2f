/*
 * Mutable pair of public float coordinates for one outline point.
 */
package detection;

/**
 * One point of a face outline, in frame pixels.
 */
public class ContourPoint {
    public float x;
    public float y;

    public ContourPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
