// Stand-in for Huawei's detected face (outside code), built from the face found in the frame's
// pixels.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

import facepixels.FacePixels;

public class MLFace {
    private final FacePixels.Face face;

    public MLFace(FacePixels.Face face) {
        this.face = face;
    }

    public Rect getBoundingBox() {
        return face.box;
    }

    /**
     * Huawei's sign: positive when the head is turned down, negative when turned up.
     */
    public float getHeadEulerAngleX() {
        return -face.eulerX;
    }

    public float getHeadEulerAngleY() {
        return face.eulerY;
    }

    public float getHeadEulerAngleZ() {
        return face.eulerZ;
    }

    public float getSmilingProbability() {
        return face.smiling;
    }

    public float getLeftEyeOpenProbability() {
        return face.leftEyeOpen;
    }

    public float getRightEyeOpenProbability() {
        return face.rightEyeOpen;
    }
}
