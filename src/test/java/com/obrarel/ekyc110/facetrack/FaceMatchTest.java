/*
 * Tests the two-screen selfie flow. FaceMatch takes a picture and starts FaceMatchDisplay for a
 * result. The display previews EkycSdk.capturedFace, then submits it to /face, closes, or reports
 * an invalid session. selfie must run first in each test because it sets the camera and started
 * fields; handBack then passes the display's result back to the camera screen as its activity
 * result.
 */
package com.obrarel.ekyc110.facetrack;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import core.EkycSdk;
import ekyc.R;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();
    /**
     * The camera screen and the start request it made; selfie sets both and handBack reads them.
     */
    private FaceMatch camera;
    private IntentForResult started;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ekyc.camera.image", "stubs/camera/face.png");
    }

    /** Takes a selfie on FaceMatch and opens the display screen it starts. */
    private FaceMatchDisplay selfie() throws Exception {
        camera = start(FaceMatch.class, new Intent());
        camera.findViewById(R.id.captureButton).performClick();
        // peek leaves the start request queued until the capture work produces it; get on the next
        // line then removes it.
        waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null, 10_000);
        started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(FaceMatchDisplay.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the display is built
        // from the captured intent.
        return Robolectric.buildActivity(FaceMatchDisplay.class, started.intent).setup().get();
    }

    private void handBack(Activity display) {
        // Delivers the display's result code and intent to the camera screen as the answer to the
        // request it started.
        shadowOf(camera).receiveResult(started.intent, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
    }

    @Test
    public void selfieIsShownAndSubmitReturnsTheMatch() throws Exception {
        FaceMatchDisplay display = selfie();
        assertNotNull(EkycSdk.capturedFace);
        // The preview must show the very bitmap object held in EkycSdk.capturedFace.
        assertSame(EkycSdk.capturedFace, ((BitmapDrawable) ((ImageView) display.findViewById(R.id.previewImage)).getDrawable()).getBitmap());
        display.findViewById(R.id.submitButton).performClick();
        waitFinished(display);

        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        JsonObject data = result().getAsJsonObject("data");
        // face.png must count as one frame with a face.
        assertEquals(1, data.get("framesWithFace").getAsInt());
        assertEquals("/face", rig.requests.get(0).get("path").getAsString());
        handBack(display);
        // After a successful submit, passing the result back finishes the camera screen with
        // RESULT_OK too.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void closeReturnsCancelledAndKeepsTheCameraOpen() throws Exception {
        FaceMatchDisplay display = selfie();
        display.findViewById(R.id.closeButton).performClick();

        assertTrue(display.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
        // Closing clears the captured face and sends nothing.
        assertNull(EkycSdk.capturedFace);
        assertTrue(rig.requests.isEmpty());
        handBack(display);
        // A cancelled display leaves the camera screen open for another selfie.
        assertFalse(camera.isFinishing());
    }

    @Test
    public void submitWithAnExpiredSessionOnlyReturnsTheError() throws Exception {
        FaceMatchDisplay display = selfie();
        // Initialising again with a wrong key must throw IOException. The following submit must
        // then end the display with only the invalid-session message.
        assertThrows(IOException.class, () -> EkycSdk.init(RuntimeEnvironment.getApplication(), rig.service.url(), "wrong-key"));
        display.findViewById(R.id.submitButton).performClick();

        assertTrue(display.isFinishing());
        assertEquals(display.getString(R.string.ekyc_error_invalid_session), result().get("message").getAsString());
        // No dialog may stay showing after the error result.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
