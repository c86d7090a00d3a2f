/*
 * Data holder for one detected face: instances are filled in the list handed to MLFaceJNI.execute,
 * and FaceExecutor then copies every field into a FaceResult through the getters. Fields are
 * public and mutable with no validation. Getters return live references to the lists and PointF,
 * so changing what they return changes this face; only getFaceContours and getLandmarks swap null
 * for a fresh empty list.
 */
package app.face;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Locale;

import detection.ContourPoint;

public class FaceInfo {

    public int faceId;

    public int age;

    public float hats;

    public float moustache;

    public PointF point;

    public float width;

    public float height;

    public float eulerX;

    public float eulerY;

    public float eulerZ;

    public float leftEye;

    public float rightEye;

    public float smile;

    public float neutral;

    public float sunGlass;

    public float sex;

    public float mouthOpen;

    public float leftEyeOpen;

    public float rightEyeOpen;

    public ArrayList<PointF> boundaryPoints;

    public ArrayList<PointF> points;

    /**
     * Has no getter and is read only by toString.
     */
    public float trackAngle;

    public ArrayList<ContourPoint> contours;

    public ArrayList<FaceLandmark> landmarks;

    public ArrayList<ContourPoint> outlines;

    public float angry;

    public float disgust;

    public float fear;

    public float sad;

    public float surprise;

    public ArrayList<FaceContour> faceContours;

    public float getSex() {
        return sex;
    }

    public float getSunGlass() {
        return sunGlass;
    }


    public float getSurprise() {
        return surprise;
    }

    public float getWidth() {
        return width;
    }

    public ArrayList<ContourPoint> getContours() {
        return contours;
    }

    public int getAge() {
        return age;
    }

    /**
     * points, contours, outlines and boundaryPoints pass null straight through, unlike the contour
     * and landmark getters.
     */
    public ArrayList<PointF> getPoints() {
        return points;
    }

    public float getAngry() {
        return angry;
    }

    public ArrayList<FaceContour> getFaceContours() {
        // The empty list is not stored in the field, so adding to it does not change this face,
        // and each call on a null field returns a different list.
        if (faceContours == null) return new ArrayList<>();
        return faceContours;
    }

    public float getDisgust() {
        return disgust;
    }

    public float getEulerX() {
        return eulerX;
    }

    public float getEulerY() {
        return eulerY;
    }

    public float getEulerZ() {
        return eulerZ;
    }

    public float getMouthOpen() {
        return mouthOpen;
    }

    public float getLeftEyeOpen() {
        return leftEyeOpen;
    }

    public float getRightEyeOpen() {
        return rightEyeOpen;
    }

    public ArrayList<ContourPoint> getOutlines() {
        return outlines;
    }

    public ArrayList<PointF> getBoundaryPoints() {
        return boundaryPoints;
    }

    public float getFear() {
        return fear;
    }

    public float getHats() {
        return hats;
    }

    public float getHeight() {
        return height;
    }

    public int getFaceId() {
        return faceId;
    }

    public float getLeftEye() {
        return leftEye;
    }

    public float getRightEye() {
        return rightEye;
    }

    /**
     * Uses Locale.ENGLISH so decimals print with a dot; it reads point.x and point.y, so point
     * must be set. Eye-open, mouth-open and list fields are not printed.
     */
    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "mId=%d, point={%f, %f}, width=%f, height=%f, eulerX=%f,"
                        + "eulerY=%f, eulerZ=%f, lefteye=%f, righteye=%f, simle=%f, "
                        + "neutral=%f, angry=%f, disgust=%f, fear=%f, sad=%f, surprise=%f"
                        + ", sunGlass=%f, sex=%f, hats=%f, moustache=%f, age=%d, trackAngle=%f",
                this.faceId, this.point.x, this.point.y, this.width, this.height,
                this.eulerX, this.eulerY, this.eulerZ, this.leftEye, this.rightEye,this.smile,
                this.neutral,this.angry,this.disgust,this.fear,this.sad,this.surprise,
                this.sunGlass,this.sex,this.hats,this.moustache,
                this.age, this.trackAngle);
    }

    public float getSmile() {
        return smile;
    }

    public ArrayList<FaceLandmark> getLandmarks() {
        // Same null handling as getFaceContours.
        if (landmarks == null) return new ArrayList<>();
        return landmarks;
    }

    public float getMoustache() {
        return moustache;
    }

    public float getNeutral() {
        return neutral;
    }

    public PointF getPoint() {
        return point;
    }

    public float getSad() {
        return sad;
    }
}
