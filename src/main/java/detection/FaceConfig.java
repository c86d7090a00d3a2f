/*
 * A plain option holder with public, mutable fields and no logic; every field starts at zero or
 * false except poseEnabled, which starts true.
 */
package detection;

/**
 * Face detection settings that FaceExecutor.toJniOptions turns into the native option bits.
 */
public class FaceConfig {
    public int featureFlags;
    public boolean trackingEnabled;
    public int trackingMode;
    public int keyPointMode;
    public int performanceMode;
    public int shapeMode;
    public boolean poseEnabled = true;
    public boolean maxSizeFaceOnly;
}
