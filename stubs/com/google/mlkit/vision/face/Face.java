// Stand-in for Google's detected face (outside code), built from the face found in the frame's
// pixels.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import facepixels.FacePixels;

public class Face {
    private final FacePixels.Face face;
    private final boolean classified;

    public Face(FacePixels.Face face, boolean classified) {
        this.face = face;
        this.classified = classified;
    }

    public Rect getBoundingBox() {
        return face.box;
    }

    /**
     * Positive when the head is turned up.
     */
    public float getHeadEulerAngleX() {
        return face.eulerX;
    }

    public float getHeadEulerAngleY() {
        return face.eulerY;
    }

    public float getHeadEulerAngleZ() {
        return face.eulerZ;
    }

    /**
     * The probabilities are -1 unless the options asked for classification (mode 2).
     */
    public float getSmilingProbability() {
        // ML Kit returns a Float that is null when not computed; this stub returns the float -1
        // instead.
        return classified ? face.smiling : -1f;
    }

    public float getLeftEyeOpenProbability() {
        return classified ? face.leftEyeOpen : -1f;
    }

    public float getRightEyeOpenProbability() {
        return classified ? face.rightEyeOpen : -1f;
    }
}
