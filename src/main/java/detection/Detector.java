/*
 * Defines one call that runs a detector over a single bitmap and returns a list of label and
 * confidence pairs; TfliteDetectorModel implements it.
 */
package detection;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Finds labelled features in a bitmap of the detector's input size.
 */
public interface Detector {
    List<Recognition> detect(Bitmap bitmap);

    /**
     * Immutable once built, because both fields are final and set only in the constructor.
     */
    class Recognition {
        private final String label;
        private final float confidence;

        public Recognition(String label, float confidence) {
            this.label = label;
            this.confidence = confidence;
        }

        public String getLabel() {
            return label;
        }

        /** 0 to 1. */
        public float getConfidence() {
            return confidence;
        }
    }
}
