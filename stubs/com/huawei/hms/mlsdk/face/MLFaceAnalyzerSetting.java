// Stand-in for Huawei's face analyzer setting (outside code). The pixel analysis reports the same
// face data whatever is set.
package com.huawei.hms.mlsdk.face;

public class MLFaceAnalyzerSetting {
    final int featureType;
    final int keyPointType;
    final int shapeType;
    final boolean tracingAllowed;
    final int tracingMode;
    final int performanceType;
    final boolean poseDisabled;

    private MLFaceAnalyzerSetting(Factory factory) {
        featureType = factory.featureType;
        keyPointType = factory.keyPointType;
        shapeType = factory.shapeType;
        tracingAllowed = factory.tracingAllowed;
        tracingMode = factory.tracingMode;
        performanceType = factory.performanceType;
        poseDisabled = factory.poseDisabled;
    }

    public static class Factory {
        private int featureType;
        private int keyPointType;
        private int shapeType;
        private boolean tracingAllowed;
        private int tracingMode;
        private int performanceType;
        private boolean poseDisabled;

        public Factory setFeatureType(int type) {
            featureType = type;
            return this;
        }

        public Factory setKeyPointType(int type) {
            keyPointType = type;
            return this;
        }

        public Factory setShapeType(int type) {
            shapeType = type;
            return this;
        }

        public Factory setTracingAllowed(boolean allowed, int mode) {
            tracingAllowed = allowed;
            tracingMode = mode;
            return this;
        }

        public Factory setPerformanceType(int type) {
            performanceType = type;
            return this;
        }

        public Factory setPoseDisabled(boolean disabled) {
            poseDisabled = disabled;
            return this;
        }

        public MLFaceAnalyzerSetting create() {
            return new MLFaceAnalyzerSetting(this);
        }
    }
}
