package com.obrarel.ekyc110.ocr;

import android.graphics.Bitmap;
import android.util.Log;

import facedetection.FaceFinder;
import input.DetectionImage;
import com.google.android.gms.tasks.Tasks;

/**
 * Checks a captured frame for a face off the capture thread, then uploads it as a passport page.
 */
class PassportDetector implements Runnable {

    final PassportOcr activity;
    final DetectionImage frame;
    final Bitmap bitmap;

    PassportDetector(PassportOcr activity, DetectionImage detectionFrame, Bitmap bmp) {
        this.activity = activity;
        this.frame = detectionFrame;
        this.bitmap = bmp;
    }

    @Override
    public void run() {
        try {
            FaceFinder passportDetector = PassportOcr.getDetector(activity);
            // Blocks this worker thread until detection finishes. At least one face counts as a
            // passport.
            boolean exists = Tasks.await(passportDetector.detect(frame)).size() > 0;
            if (exists) {

                activity.passportScanner.setImage(bitmap);
                activity.recognizePassport(activity.passportScanner.getImage());
                Log.d("passport = ", String.valueOf(activity.passportScanner.getImage()));
            } else {
                activity.returnErrorResult("Passport detection error");
            }

        } catch (Exception e) {
            // Any failure is logged and returned as an error result.
            Log.e(activity.tag, String.valueOf(e.getMessage()));
            activity.returnErrorResult(e.getMessage());
        }
    }
}
