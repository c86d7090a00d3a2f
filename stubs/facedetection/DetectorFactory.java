// Stand-in for Google's face detection entry point (outside code).
package facedetection;

public final class DetectorFactory {
    private DetectorFactory() {
    }

    public static FaceFinder create(FinderOptions options) {
        return new FaceFinder(options);
    }
}
