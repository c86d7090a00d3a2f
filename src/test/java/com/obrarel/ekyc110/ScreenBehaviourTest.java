/*
 * Drives FaceMatchDisplay through the ScreenRig rule to test behaviour every screen shares. It
 * covers the location and mobile services type sent in sdkInfo, the back-press confirmation with
 * its cancelled result, and the error result when the SDK has no client or its key is refused. A
 * captured face is set before each test because the preview screen shows it. Submissions pass
 * through the rig's relay, which records what was sent.
 */
package com.obrarel.ekyc110;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrarel.ekyc110.facetrack.FaceMatchDisplay;

import core.EkycSdk;
import ekyc.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What every screen does through app.camera.BaseLocationActivity, shown on FaceMatchDisplay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBehaviourTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @Before
    public void setUp() throws Exception {
        byte[] face = Files.readAllBytes(Path.of("stubs/camera/face.png"));
        // The rule's before step has already initialised the SDK, so this runs after it and before
        // any screen starts.
        EkycSdk.capturedFace = BitmapFactory.decodeByteArray(face, 0, face.length);
    }

    /** Puts a fix on the platform, submits a selfie and returns the sdkInfo the service got. */
    private String sdkInfoWith(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's LocationManager shadow hands this fix out as the last known GPS location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Cleared so that index 0 below is this submission, not a request from an earlier call in
        // the same test.
        rig.requests.clear();
        FaceMatchDisplay screen = start(FaceMatchDisplay.class, new Intent());
        screen.findViewById(R.id.submitButton).performClick();
        // A dialog shows while the submission runs and is closed once the screen finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFinished(screen);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return rig.requests.get(0).get("sdkInfo").getAsString();
    }

    @Test
    public void sdkInfoCarriesThePlatformLocationOnGoogleAndHuawei() throws Exception {
        String google = sdkInfoWith(3.139, 101.6869);
        // The coordinates print as doubles, joined by a comma between & separators, e.g.
        // 3.139,101.6869.
        assertTrue(google, google.contains("&location=3.139,101.6869&"));
        assertTrue(google, google.endsWith("mobileServiceType=gms"));

        // Switches the services type to hms for the second submission; the rig clears the property
        // after each test.
        System.setProperty("ekyc.services", "hms");
        String huawei = sdkInfoWith(1.5, 103.75);
        assertTrue(huawei, huawei.contains("&location=1.5,103.75&"));
        assertTrue(huawei, huawei.endsWith("mobileServiceType=hms"));
    }

    @Test
    public void backAsksAndYesReturnsCancelled() {
        FaceMatchDisplay screen = start(FaceMatchDisplay.class, new Intent());
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(common.Strings.exit_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("CANCELLED", shadowOf(screen).getResultIntent().getStringExtra("STATUS"));
    }

    @Test
    public void uninitialisedOrRefusedSdkGivesTheErrorResult() throws Exception {
        // With no client, the screen finishes as soon as it starts and stores the not-initialized
        // message.
        EkycSdk.client = null;
        assertTrue(start(FaceMatchDisplay.class, new Intent()).isFinishing());
        assertEquals("ObraRelApp is not initialized.", result().get("message").getAsString());

        try {
            EkycSdk.init(RuntimeEnvironment.getApplication(), rig.service.url(), "wrong-key");
        } catch (IOException refused) {
            // the client is kept, not ready
        }
        EkycSdk.lastResult = null;
        Activity screen = start(FaceMatchDisplay.class, new Intent());
        assertTrue(screen.isFinishing());
        // The failure comes back as RESULT_OK with status "error" in the stored result, not as a
        // cancel.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("error", result().get("status").getAsString());
        assertEquals("ObraRelApp is not initialized.", result().get("message").getAsString());
    }
}
