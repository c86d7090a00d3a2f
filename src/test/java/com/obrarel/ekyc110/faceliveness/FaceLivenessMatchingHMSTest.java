package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.ScreenRig.waitFinished;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.assertUploaded;
import static com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAutoTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.obrarel.ekyc110.ScreenRig;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.StringRes;
import resources.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessMatchingHMSTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @Before
    public void setUp() throws Exception {
        System.setProperty("ekyc.services", "hms");
    }

    private static String promptFor(Activity screen, String image) {
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((TextView) screen.findViewById(ViewIdRes.instructionText)).getText().toString();
    }

    @Test
    public void huaweiDetectorGuidesThenRecordsAndUploads() throws Exception {
        FaceLivenessMatchingHMS screen = start(FaceLivenessMatchingHMS.class, "face_small.png");
        assertEquals(screen.getString(StringRes.faceTooSmall), promptFor(screen, "face_small.png"));
        assertEquals(screen.getString(StringRes.faceTooLarge), promptFor(screen, "face_large.png"));
        assertEquals(screen.getString(StringRes.headLeft), promptFor(screen, "face_left.png"));
        assertTrue(rig.requests.isEmpty());

        System.setProperty("ekyc.camera.image", "stubs/camera/face_straight.png");
        waitFinished(screen);
        assertUploaded(screen, rig);
    }
}
