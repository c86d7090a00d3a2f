/*
 * Checks the FaceLiveness screen. Its guidance text follows each camera image, and a straight face
 * leads to a recording uploaded to /liveness. With encryption under the "hms" services setting,
 * the result holds a session id and an encrypted result instead of a video path. A feedback image
 * that fails once does not stop later frames, and frames processed on a worker thread still update
 * the views. The camera image and the services choice are system properties read while the screen
 * runs. start and failingOnce come from FaceLivenessMatchingAutoTest.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.ScreenRig.result;
import static com.obrarel.ekyc110.ScreenRig.waitFinished;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.failingOnce;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import core.ResultHolder;

import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @After
    public void tearDown() {
        // Encryption settings are static state in ResultHolder. Clearing them after every test
        // keeps the AES setup in one test from reaching the others.
        ResultHolder.setEncryption(null, null, null, null, null);
    }

    /**
     * Switches the camera image, then advances the main looper by 300 ms so frames of the new
     * image are analysed, and returns the status text they leave.
     */
    private static String promptFor(Activity screen, String image) {
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((TextView) screen.findViewById(ViewIdRes.status_text)).getText().toString();
    }

    @Test
    public void guidesThenUploadsTheRecording() throws Exception {
        FaceLiveness screen = start(FaceLiveness.class, "face_small.png");
        assertEquals(screen.getString(StringRes.face_too_small), promptFor(screen, "face_small.png"));
        assertEquals(screen.getString(StringRes.face_turned_right), promptFor(screen, "face_right.png"));
        // Guidance frames alone must send nothing to the service.
        assertTrue(rig.requests.isEmpty());

        // No prompt is read for the straight face: waitFinished idles until recording and upload
        // have ended.
        System.setProperty("ekyc.camera.image", "stubs/camera/face_straight.png");
        waitFinished(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject result = result();
        assertTrue(result.getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        // The returned path must point to a video file that exists and is not empty.
        assertTrue(new File(result.get("videoPath").getAsString()).length() > 0);
        assertEquals("/liveness", rig.requests.get(0).get("path").getAsString());
    }

    @Test
    public void huaweiWithEncryptionReturnsSessionAndEncryptedResult() throws Exception {
        System.setProperty("ekyc.services", "hms");
        ResultHolder.setEncryption("0123456789abcdef", "fedcba9876543210", null, "AES", "AES/CBC/PKCS5Padding");
        // The extra name IF_ENCRYPTION is passed to start, which turns on encrypted output for
        // this screen.
        FaceLiveness screen = start(FaceLiveness.class, "face_straight.png", "IF_ENCRYPTION");
        waitFinished(screen);
        JsonObject result = result();
        assertEquals(ResultHolder.getSessionId(), result.get("sessionId").getAsString());
        assertFalse(result.get("encryptedResult").getAsString().isEmpty());
        // With encryption the plain fields are not returned, so videoPath is absent.
        assertFalse(result.has("videoPath"));
    }

    @Test
    public void frameFailingWithoutMessageLeavesLaterFramesHandled() {
        // The same scenario runs once for each services value, and the value labels the assertion
        // so a failure shows which one broke.
        for (String services : new String[] {"gms", "hms"}) {
            System.setProperty("ekyc.services", services);
            FaceLiveness screen = start(FaceLiveness.class, "face_small.png");
            // feedbackImage is replaced by what failingOnce builds from the screen. The first
            // promptFor only runs frames past it; the second assertion proves later frames still
            // change the prompt.
            screen.feedbackImage = failingOnce(screen);
            promptFor(screen, "face_small.png");
            assertEquals(services, screen.getString(StringRes.face_turned_right), promptFor(screen, "face_right.png"));
        }
    }

    @Test
    public void framesOnTheCameraWorkerThreadUpdateTheScreen() throws Exception {
        FaceLiveness screen = start(FaceLiveness.class, "face_small.png");
        // buildMlFrameListener is private, so reflection fetches the screen's own frame processor
        // to call from another thread.
        Method listener = FaceLiveness.class.getDeclaredMethod("buildMlFrameListener");
        listener.setAccessible(true);
        FrameProcessor processor = (FrameProcessor) listener.invoke(screen);
        // As on a phone, the screen's frames arrive on the camera's worker thread.
        screen.cameraView.clearFrameProcessors();
        // Each frame is handed to a new thread and joined before process returns, so the frame
        // stays in use until that thread is done and the test goes on only after it.
        screen.cameraView.addFrameProcessor(frame -> {
            Thread worker = new Thread(() -> processor.process(frame));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // An interrupted join fails the test instead of dropping the frame.
                throw new AssertionError(e);
            }
        });
        // A straight face must give the hold_still prompt, and the feedback image must be created
        // from face_frame_active.
        assertEquals(screen.getString(StringRes.hold_still), promptFor(screen, "face_straight.png"));
        ImageView feedback = screen.findViewById(ViewIdRes.feedback_image);
        assertEquals(DrawableRes.face_frame_active, shadowOf(feedback.getDrawable()).getCreatedFromResId());
    }
}
