/*
 * A mutable triple: all three coordinates are public and can change after construction.
 */
package detection;

/**
 * A point with depth.
 */
public class Point3 {
    public float x;
    public float y;
    public float z;

    public Point3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
