// Stand-in for Huawei's face analyzer setting (outside code). The pixel analysis reports the same
// face data whatever is set.
package hmsface;

public class HmsFaceAnalyzerSetting {
    final int featureType;
    final int keyPointType;
    final int shapeType;
    final boolean tracingAllowed;
    final int tracingMode;
    final int performanceType;
    final boolean poseDisabled;

    private HmsFaceAnalyzerSetting(Builder builder) {
        featureType = builder.featureType;
        keyPointType = builder.keyPointType;
        shapeType = builder.shapeType;
        tracingAllowed = builder.tracingAllowed;
        tracingMode = builder.tracingMode;
        performanceType = builder.performanceType;
        poseDisabled = builder.poseDisabled;
    }

    public static class Builder {
        private int featureType;
        private int keyPointType;
        private int shapeType;
        private boolean tracingAllowed;
        private int tracingMode;
        private int performanceType;
        private boolean poseDisabled;

        public Builder setFeatureType(int type) {
            featureType = type;
            return this;
        }

        public Builder setKeyPointType(int type) {
            keyPointType = type;
            return this;
        }

        public Builder setShapeType(int type) {
            shapeType = type;
            return this;
        }

        public Builder setTracingAllowed(boolean allowed, int mode) {
            tracingAllowed = allowed;
            tracingMode = mode;
            return this;
        }

        public Builder setPerformanceType(int type) {
            performanceType = type;
            return this;
        }

        public Builder setPoseDisabled(boolean disabled) {
            poseDisabled = disabled;
            return this;
        }

        public HmsFaceAnalyzerSetting create() {
            return new HmsFaceAnalyzerSetting(this);
        }
    }
}
