/*
 * Checks the automatic face liveness screen against a camera stub that shows the image named in
 * the system property ekyc.camera.image. The helpers here are shared with the HMS test. start
 * points the camera at an image and builds the screen with boolean flags; promptFor switches the
 * image and lets frames run; failingOnce makes a status icon whose first image change throws.
 * assertUploaded checks the finished result and that exactly one liveness upload was made. A face
 * in position is recorded, converted and uploaded. Misplaced faces only change the prompt.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.ScreenRig.result;
import static com.obrarel.ekyc110.ScreenRig.waitFinished;
import static com.obrarel.ekyc110.ScreenRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.StringRes;
import resources.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessMatchingAutoTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    /** Starts a face screen on the front camera seeing image, with the given flags set. */
    static <T extends Activity> T start(Class<T> type, String image, String... flags) {
        // The camera stub reads this property for each frame, so changing it mid-test changes what
        // later frames show.
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("CAMERA_FACING", "FRONT");
        for (String flag : flags) {
            // Each flag becomes a boolean extra set to true; flags left out stay absent.
            intent.putExtra(flag, true);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The prompt after the camera has seen image for a few frames. */
    static String promptFor(Activity screen, String image) {
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        // 300 ms of main-looper time lets a few frames reach the analyser and update the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((TextView) screen.findViewById(ViewIdRes.message_text)).getText().toString();
    }

    /** An icon whose first image change fails with an exception that has no message. */
    static ImageView failingOnce(Activity screen) {
        return new ImageView(screen) {
            // Per-instance, so only this icon's first call throws and every later call goes
            // through.
            boolean failed;

            @Override
            public void setImageResource(int resId) {
                if (!failed) {
                    failed = true;
                    // A message-less exception checks that the frame handler does not rely on
                    // getMessage and keeps processing later frames.
                    throw new IllegalStateException();
                }
                super.setImageResource(resId);
            }
        };
    }

    /** The screen finished with matchingResult and livenessResult, the latter with the converted video's path. */
    static void assertUploaded(Activity screen, ScreenRig rig) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject result = result();
        assertTrue(result.getAsJsonObject("matchingResult").getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        String video = result.getAsJsonObject("livenessResult").get("videoPath").getAsString();
        // The converted file must exist with content, not just be named in the result.
        assertTrue(video.endsWith("/video_converted.mp4") && new File(video).length() > 0);
        // Exactly one request, to /liveness, so nothing is uploaded twice and no other endpoint is
        // called.
        assertEquals(1, rig.requests.size());
        assertEquals("/liveness", rig.requests.get(0).get("path").getAsString());
    }

    @Test
    public void faceInPositionIsRecordedConvertedAndUploaded() throws Exception {
        FaceLivenessMatchingAuto screen = start(FaceLivenessMatchingAuto.class, "face_straight.png");
        waitFinished(screen);
        assertUploaded(screen, rig);
    }

    @Test
    public void misplacedOrTurnedFacesArePromptedAndNotUploaded() throws Exception {
        // Each prompt is read after switching the image, so each check sees frames of only that
        // image.
        FaceLivenessMatchingAuto screen = start(FaceLivenessMatchingAuto.class, "face_none.png");
        assertEquals(screen.getString(StringRes.fit_face_in_frame), promptFor(screen, "face_none.png"));
        assertEquals(screen.getString(StringRes.face_too_far), promptFor(screen, "face_small.png"));
        assertEquals(screen.getString(StringRes.face_too_close), promptFor(screen, "face_large.png"));
        assertEquals(screen.getString(StringRes.fit_face_in_frame), promptFor(screen, "face_outside.png"));
        assertEquals(screen.getString(StringRes.head_left), promptFor(screen, "face_left.png"));
        assertEquals(screen.getString(StringRes.head_right), promptFor(screen, "face_right.png"));
        assertEquals(screen.getString(StringRes.head_up), promptFor(screen, "face_up.png"));
        assertEquals(screen.getString(StringRes.head_down), promptFor(screen, "face_down.png"));
        assertFalse(screen.isFinishing());
        // No frame in this sequence was good enough to record, so nothing was uploaded.
        assertTrue(rig.requests.isEmpty());
    }

    @Test
    public void frameFailingWithoutMessageLeavesLaterFramesHandled() {
        FaceLivenessMatchingAuto screen = start(FaceLivenessMatchingAuto.class, "face_small.png");
        // Replaced after start, so the first frame handled after this fails while updating the
        // icon.
        screen.statusIcon = failingOnce(screen);
        promptFor(screen, "face_small.png");
        // A face-too-close prompt for a later frame shows the earlier failure did not stop
        // processing.
        assertEquals(screen.getString(StringRes.face_too_close), promptFor(screen, "face_large.png"));
    }

    @Test
    public void activeLivenessWaitsForTheEyeCheck() throws Exception {
        FaceLivenessMatchingAuto screen = start(FaceLivenessMatchingAuto.class, "face_straight.png", "ACTIVATE_ACTIVE_LIVENESS");
        assertEquals(screen.getString(StringRes.liveness_action), promptFor(screen, "face_straight.png"));
        // Five seconds of a straight face with no action do not finish the screen under active
        // liveness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(screen.isFinishing());

        // The blink-and-smile image passes the action check, then a straight face lets recording
        // and upload go ahead.
        promptFor(screen, "face_blink_smile.png");
        System.setProperty("ekyc.camera.image", "stubs/camera/face_straight.png");
        waitFinished(screen);
        assertUploaded(screen, rig);
    }
}
