/*
 * Tests the passport capture screen under Robolectric. capture sets the service flavour and camera
 * image as system properties, starts PassportOcr with a passport ID_TYPE, clicks capture and waits
 * for the screen to finish. Each test then checks the result held by ScreenRig and the upload
 * requests the rig recorded.
 */
package com.obrarel.ekyc110.ocr;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import core.EkycSdk;
import res.StringRes;
import res.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class PassportOcrTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    /** Starts the screen on the given services, shows it the image and presses capture. */
    private static PassportOcr capture(String services, String image) throws Exception {
        // "gms" or "hms" picks the services path. The tests show that gms checks the image for a
        // face first, while hms has no detector and uploads straight away.
        System.setProperty("ekyc.services", services);
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        PassportOcr screen = start(PassportOcr.class, new Intent().putExtra("ID_TYPE", "passport"));
        screen.findViewById(ViewIdRes.capture_button).performClick();
        waitFinished(screen);
        return screen;
    }

    /**
     * Shared by both service paths: the result carries the passport number, and exactly one upload
     * went out, tagged FRONT with idType passport.
     */
    private void assertUploadedAsFront() {
        assertEquals("A12345678", result().getAsJsonObject("data").get("passportNumber").getAsString());
        assertEquals(1, rig.requests.size());
        JsonObject upload = rig.requests.get(0);
        assertEquals("FRONT", upload.get("side").getAsString());
        assertEquals("passport", upload.get("idType").getAsString());
    }

    @Test
    public void googleChecksTheFaceThenUploadsAsFront() throws Exception {
        capture("gms", "passport.png");
        assertUploadedAsFront();
    }

    @Test
    public void huaweiUploadsDirectly() throws Exception {
        PassportOcr screen = capture("hms", "passport.png");
        // Under hms no detector exists, yet the upload below still happens.
        assertEquals(null, PassportOcr.getDetector(screen));
        assertUploadedAsFront();
    }

    @Test
    public void clientNotReadyGivesItsErrorWithoutUpload() throws Exception {
        System.setProperty("ekyc.camera.image", "stubs/camera/passport.png");
        PassportOcr screen = start(PassportOcr.class, new Intent().putExtra("ID_TYPE", "passport"));
        // Clearing the client's sessionId after the screen started means capture fails with
        // sdk_not_ready instead of uploading.
        ReflectionHelpers.setField(EkycSdk.client, "sessionId", null);
        screen.findViewById(ViewIdRes.capture_button).performClick();
        waitFinished(screen);
        // The extra second gives any late upload time to reach the rig before the empty check, so
        // the check cannot pass just because it ran too early.
        Thread.sleep(1000);
        assertTrue(rig.requests.isEmpty());
        assertEquals(screen.getString(StringRes.sdk_not_ready), result().get("message").getAsString());
    }

    @Test
    public void noFaceGivesTheErrorResultWithoutUpload() throws Exception {
        // face_none.png holds no face, so the gms face check ends the flow with an error before
        // any upload.
        capture("gms", "face_none.png");
        assertEquals("error", result().get("status").getAsString());
        assertEquals("Passport detection error", result().get("message").getAsString());
        assertTrue(rig.requests.isEmpty());
    }
}
