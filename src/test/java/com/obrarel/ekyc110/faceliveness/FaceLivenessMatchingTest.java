/*
 * Drives FaceLivenessMatching through one front-camera run. A tap on capture first shows a
 * three-second prepare countdown with no recording. Recording then starts, and the screen finishes
 * with one result that holds a matching part and a liveness part. The ScreenRig rule supplies
 * start, waitFor, waitFinished, result and the list of requests the service received. setUp
 * chooses the camera image through a system property before the screen starts.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import ekyc.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessMatchingTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @Before
    public void setUp() throws Exception {
        System.setProperty("ekyc.camera.image", "stubs/camera/face.png");
    }

    @Test
    public void countdownThenRecordingThenMatchingAndLiveness() throws Exception {
        FaceLivenessMatching screen = start(FaceLivenessMatching.class, new Intent().putExtra("CAMERA_FACING", "FRONT"));
        screen.findViewById(R.id.captureButton).performClick();
        // One pass of the main looper lets the click's work run without advancing the clock, so
        // the countdown can only be at its first value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.ekyc_msg_prepare_timer, 3), ((TextView) screen.findViewById(R.id.instructionText)).getText().toString());
        // Recording must not begin while the countdown text is showing.
        assertTrue(!screen.cameraView.isTakingVideo());

        // Waits up to 10 seconds for recording to start, then idles until the screen finishes
        // after the upload.
        waitFor(screen.cameraView::isTakingVideo, 10_000);
        waitFinished(screen);

        JsonObject result = result();
        JsonObject liveness = result.getAsJsonObject("livenessResult");
        // The matching and liveness halves must carry equal data objects, and the first recorded
        // request must be /liveness.
        assertEquals(result.getAsJsonObject("matchingResult").get("data"), liveness.get("data"));
        assertTrue(liveness.getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        // The video path must be video.mp4 in the app-specific external files directory, given as
        // an absolute path.
        assertEquals(new File(screen.getExternalFilesDir(null), "video.mp4").getAbsolutePath(), liveness.get("videoPath").getAsString());
        assertEquals("/liveness", rig.requests.get(0).get("path").getAsString());
    }
}
