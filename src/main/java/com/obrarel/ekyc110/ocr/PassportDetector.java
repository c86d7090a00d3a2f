/*
 * Runs on its own thread to check a captured passport picture with the activity's face detector.
 * If at least one face is found, the bitmap is put into the PassportScanner and recognizePassport
 * uploads what getImage returns. No face, or any exception, goes to returnErrorResult.
 */
package com.obrarel.ekyc110.ocr;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.common.InputImage;
import com.google.android.gms.tasks.Tasks;

class PassportDetector implements Runnable {

    final PassportOcr activity;
    final InputImage frame;
    final Bitmap bitmap;

    PassportDetector(PassportOcr activity, InputImage detectionFrame, Bitmap bmp) {
        this.activity = activity;
        this.frame = detectionFrame;
        this.bitmap = bmp;
    }

    @Override
    public void run() {
        try {
            FaceDetector passportDetector = PassportOcr.getDetector(activity);
            // Tasks.await blocks this worker thread until detection ends.
            boolean exists = Tasks.await(passportDetector.process(frame)).size() > 0;
            if (exists) {

                activity.passportScanner.setImage(bitmap);
                activity.recognizePassport(activity.passportScanner.getImage());
                Log.d("passport = ", String.valueOf(activity.passportScanner.getImage()));
            } else {
                activity.returnErrorResult("Passport detection error");
            }

        } catch (Exception e) {
            Log.e(activity.tag, String.valueOf(e.getMessage()));
            activity.returnErrorResult(e.getMessage());
        }
    }
}
