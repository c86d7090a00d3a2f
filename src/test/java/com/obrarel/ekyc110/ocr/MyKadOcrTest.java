/*
 * Covers the MyKadOcr document screen. Its cases are front-then-back capture and a single-shot
 * back. It can also finish at once while the result arrives later, or send another ID type as one
 * pair request. Further cases are a missing ID type, auto-capture that waits for an ID number, and
 * the service turning detection off or rejecting the image. Each capture picks its image through
 * the camera system property. restartService swaps the rig's service for one that reads an edited
 * copy of known.json, so a test can change the answers.
 */
package com.obrarel.ekyc110.ocr;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import core.ResultHolder;
import ekycservice.EkycService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import res.StringRes;
import res.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class MyKadOcrTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    /** The service stand-in with known.json edited by replacing from with to. */
    private void restartService(String from, String to) throws Exception {
        // The running service is stopped before another one starts through the same rig.
        rig.stop();
        Path dir = Files.createTempDirectory("ekyc");
        // The temporary directory copies the stubs layout: camera links to stubs/camera, and
        // data/known.json holds the edited text.
        Files.createSymbolicLink(dir.resolve("camera"), Path.of("stubs/camera").toAbsolutePath());
        Path data = Files.createDirectory(dir.resolve("data")).resolve("known.json");
        // A plain replace changes every occurrence. For example, "mykad" to "idn_id" renames every
        // mykad entry.
        Files.writeString(data, Files.readString(Path.of("stubs/ekycservice/known.json")).replace(from, to));
        rig.start(new EkycService(data.toString()));
    }

    /**
     * Each flag becomes a boolean extra that is true, except IS_FRONT, which is set to false. For
     * example, SINGLE_SHOT with IS_FRONT gives a single shot of the back.
     */
    private static MyKadOcr start(String idType, String... flags) {
        Intent extras = new Intent().putExtra("ID_TYPE", idType);
        for (String flag : flags) {
            extras.putExtra(flag, !flag.equals("IS_FRONT"));
        }
        return ScreenRig.start(MyKadOcr.class, extras);
    }

    private static void capture(Activity screen, String image) {
        // The image must be set before the click, because the click captures whatever the property
        // names.
        System.setProperty("ekyc.camera.image", "stubs/camera/" + image);
        screen.findViewById(ViewIdRes.capture_button).performClick();
    }

    private static String prompt(Activity screen) {
        return ((TextView) screen.findViewById(ViewIdRes.status_text)).getText().toString();
    }

    private static JsonObject data(JsonObject answer) {
        return answer.getAsJsonObject("data");
    }

    @Test
    public void manualFrontThenBackGivesOneResult() throws Exception {
        MyKadOcr screen = start("mykad");
        capture(screen, "id_front.png");
        // The back prompt shows that the front was accepted.
        waitFor(() -> prompt(screen).equals(screen.getString(StringRes.scan_mykad_back)), 10_000);
        capture(screen, "id_back.png");
        waitFinished(screen);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject result = result();
        // A two-sided run returns each side's answer under idFront and idBack.
        assertEquals("900101-14-5677", data(result.getAsJsonObject("idFront")).get("idNumber").getAsString());
        assertEquals("BACK", data(result.getAsJsonObject("idBack")).get("side").getAsString());
    }

    @Test
    public void singleShotBackUploadsOnlyTheBack() throws Exception {
        MyKadOcr screen = start("mykad", "SINGLE_SHOT", "IS_FRONT");
        assertEquals(screen.getString(StringRes.scan_mykad_back), prompt(screen));
        capture(screen, "id_back.png");
        waitFinished(screen);

        assertEquals("BACK", data(result()).get("side").getAsString());
        // Only the back is sent, in a single request.
        assertEquals(1, rig.requests.size());
        assertEquals("BACK", rig.requests.get(0).get("side").getAsString());
    }

    @Test
    public void backgroundReturnsAtOnceAndTheResultFollows() throws Exception {
        MyKadOcr screen = start("mykad", "SINGLE_SHOT", "RUN_IN_BACKGROUND");
        capture(screen, "id_front.png");
        waitFinished(screen);
        // The screen finishes at once with RUNNING_IN_BACKGROUND as its result, which the JSON
        // answer replaces later.
        assertEquals("RUNNING_IN_BACKGROUND", ResultHolder.getResult());

        // Waits until the result held in ResultHolder becomes a JSON object.
        waitFor(() -> ResultHolder.getResult().startsWith("{"), 10_000);
        assertEquals("FRONT", data(result()).get("side").getAsString());
    }

    @Test
    public void otherIdTypeShowsItsNameAndUploadsThePair() throws Exception {
        restartService("mykad", "idn_id");
        MyKadOcr screen = start("idn_id", "SINGLE_SHOT", "AUTO_CAPTURE");
        // For other ID types the prompt is the scan text followed by a space and the type name in
        // upper case, here IDN ID.
        assertEquals(screen.getString(StringRes.scan_front_of) + " IDN ID", prompt(screen));
        capture(screen, "id_front.png");
        waitFor(() -> prompt(screen).equals(screen.getString(StringRes.scan_back_of) + " IDN ID"), 10_000);
        capture(screen, "id_back.png");
        waitFinished(screen);

        JsonObject result = result();
        assertEquals("FRONT", data(result.getAsJsonObject("idFront")).get("side").getAsString());
        assertEquals("BACK", data(result.getAsJsonObject("idBack")).get("side").getAsString());
        // Both sides go out together after the back in one /document/pair request.
        assertEquals(1, rig.requests.size());
        assertEquals("/document/pair", rig.requests.get(0).get("path").getAsString());
    }

    @Test
    public void missingIdTypeAndPairAnswerWithoutFrontStillGiveAResult() throws Exception {
        // With no ID_TYPE the screen must return the Missing Parameter error.
        ScreenRig.start(MyKadOcr.class, new Intent());
        assertEquals("Missing Parameter", result().get("message").getAsString());

        restartService("mykad", "idn_id");
        // The edit drops frontID from the data of every answer that has data.
        rig.edit = answer -> {
            if (answer.has("data")) {
                answer.getAsJsonObject("data").remove("frontID");
            }
            return answer;
        };
        MyKadOcr screen = start("idn_id");
        capture(screen, "id_front.png");
        waitFor(() -> prompt(screen).equals(screen.getString(StringRes.scan_back_of) + " IDN ID"), 10_000);
        capture(screen, "id_back.png");
        waitFinished(screen);
        JsonObject result = result();
        // idFront must still come back with a success status when the pair answer has no frontID.
        assertEquals("success", result.getAsJsonObject("idFront").get("status").getAsString());
        assertEquals("BACK", data(result.getAsJsonObject("idBack")).get("side").getAsString());
    }

    @Test
    public void autoCaptureOnlyWhenTheIdNumberIsSeen() throws Exception {
        // face.png shows no ID number, so with AUTO_CAPTURE nothing may be sent during 150 ms.
        System.setProperty("ekyc.camera.image", "stubs/camera/face.png");
        MyKadOcr screen = start("mykad", "SINGLE_SHOT", "AUTO_CAPTURE");
        // Auto-capture hides the manual capture button.
        assertEquals(View.GONE, screen.findViewById(ViewIdRes.capture_button).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(screen.isFinishing());
        assertTrue(rig.requests.isEmpty());

        // Once the camera shows the ID front, auto-capture fires and the screen finishes with the
        // number it read.
        System.setProperty("ekyc.camera.image", "stubs/camera/id_front.png");
        waitFinished(screen);
        assertEquals("900101-14-5677", data(result()).get("idNumber").getAsString());
    }

    @Test
    public void detectionOffStopsAfterFrontAndUploadErrorsReturnTheErrorResult() throws Exception {
        // Replacing true with false for mykad in known.json must end the run after the front, with
        // no idBack.
        restartService("\"mykad\": true", "\"mykad\": false");
        MyKadOcr screen = start("mykad");
        capture(screen, "id_front.png");
        waitFinished(screen);
        JsonObject result = result();
        assertEquals("FRONT", data(result.getAsJsonObject("idFront")).get("side").getAsString());
        assertFalse(result.has("idBack"));

        MyKadOcr wrong = start("mykad", "SINGLE_SHOT");
        // A face instead of a card must make the service reject the upload, and the screen returns
        // that error status and message.
        capture(wrong, "face.png");
        waitFinished(wrong);
        assertEquals("error", result().get("status").getAsString());
        assertEquals("Document not recognised", result().get("message").getAsString());
    }
}
