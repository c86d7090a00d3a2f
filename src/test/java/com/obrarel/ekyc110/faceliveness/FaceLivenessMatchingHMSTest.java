/*
 * Runs the face liveness screen on the hms setting, reusing start, failingOnce and assertUploaded
 * from the automatic screen's test. Its own promptFor reads instructionText, the text view this
 * screen uses. The tests cover prompts before recording, setting up capture only after a late
 * permission grant, and keeping no analysed frames while the active-liveness action is still
 * pending.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.ScreenRig.waitFinished;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.assertUploaded;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.failingOnce;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obrarel.ekyc110.ScreenRig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import resources.StringRes;
import resources.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessMatchingHMSTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @Before
    public void setUp() throws Exception {
        // Set before every test so each screen here is created under hms.
        System.setProperty("ekyc.services", "hms");
    }

    private static String promptFor(Activity screen, String image) {
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Same 300 ms frame window as the shared helper, but reading this screen's instruction
        // text view.
        return ((TextView) screen.findViewById(ViewIdRes.instructionText)).getText().toString();
    }

    @Test
    public void huaweiDetectorGuidesThenRecordsAndUploads() throws Exception {
        FaceLivenessMatchingHMS screen = start(FaceLivenessMatchingHMS.class, "face_small.png");
        // A frame that fails without a message must not stop the later ones.
        screen.iconImage = failingOnce(screen);
        assertEquals(screen.getString(StringRes.faceTooSmall), promptFor(screen, "face_small.png"));
        assertEquals(screen.getString(StringRes.faceTooLarge), promptFor(screen, "face_large.png"));
        assertEquals(screen.getString(StringRes.headLeft), promptFor(screen, "face_left.png"));
        // Guidance frames alone never start an upload.
        assertTrue(rig.requests.isEmpty());

        System.setProperty("ekyc.camera.image", "stubs/camera/face_straight.png");
        waitFinished(screen);
        assertUploaded(screen, rig);
    }

    @Test
    public void permissionsGrantedOnRequestSetUpTheCapture() {
        Application app = RuntimeEnvironment.getApplication();
        String[] needed = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // Permissions are denied before the activity exists, so create and start cannot set up
        // capture.
        shadowOf(app).denyPermissions(needed);
        ActivityController<FaceLivenessMatchingHMS> screen = Robolectric.buildActivity(FaceLivenessMatchingHMS.class,
                new Intent(app, FaceLivenessMatchingHMS.class).putExtra("CAMERA_FACING", "FRONT")).create().start();
        shadowOf(app).grantPermissions(needed);
        // The grant array uses 0, PERMISSION_GRANTED, for both permissions; with request code 10
        // this result is what sets up the capture.
        screen.get().onRequestPermissionsResult(10, needed, new int[] {0, 0});
        // The rest of the lifecycle runs only after the grant, so the prompt below comes from
        // capture set up by the permission result.
        screen.postCreate(null).resume().visible();
        assertEquals(screen.get().getString(StringRes.faceTooSmall), promptFor(screen.get(), "face_small.png"));
    }

    @Test
    public void activeLivenessKeepsNoFramesBeforeTheAction() throws Exception {
        FaceLivenessMatchingHMS screen = start(FaceLivenessMatchingHMS.class, "face_straight.png", "ACTIVATE_ACTIVE_LIVENESS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // analyzedFrames is private, so reflection reads its size; zero means frames shown before
        // the action were not kept.
        Field kept = FaceLivenessMatchingHMS.class.getDeclaredField("analyzedFrames");
        kept.setAccessible(true);
        assertEquals(0, ((List<?>) kept.get(screen)).size());

        // After the blink-and-smile frames, a straight face leads to recording and one upload, as
        // on the automatic screen.
        promptFor(screen, "face_blink_smile.png");
        System.setProperty("ekyc.camera.image", "stubs/camera/face_straight.png");
        waitFinished(screen);
        assertUploaded(screen, rig);
    }
}
