/*
 * Runs PassportNFCEkyc through passport OCR, the chip read, the service check and face liveness,
 * using the PassportChip shadow and rule. They give a scanned passport, a simulated chip and tag,
 * chipData and polling helpers. A chip read happens only after the passport was scanned. After it,
 * a background service check launches FaceLivenessMatchingAuto, so handBackFace polls until that
 * screen starts and then returns its result. submitEkyc can also be fed chip data directly, which
 * skips tag discovery.
 */
package com.obrarel.ekyc110.ekyc;

import static com.obrarel.ekyc110.nfc.PassportChip.await;
import static com.obrarel.ekyc110.nfc.PassportChip.chipData;
import static com.obrarel.ekyc110.nfc.PassportChip.result;
import static com.obrarel.ekyc110.nfc.PassportChip.scanPassport;
import static com.obrarel.ekyc110.nfc.PassportChip.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.nfc.PassportChip;

import core.EkycSdk;
import core.ResultHolder;
import sdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** PassportNFCEkyc: passport OCR, chip read and service check, then face liveness, merged into one result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PassportChip.class)
public class PassportNFCEkycTest {
    /**
     * The face step's reply; %s sets matchingResult's status, and with error its message becomes
     * the flow's error message.
     */
    private static final String FACE = "{\"matchingResult\":{\"status\":\"%s\",\"message\":\"No face\",\"sessionId\":\"s-1\",\"data\":"
            + "{\"faceIsMatch\":true,\"livenessDetected\":true,\"ekycAcceptanceStatus\":2}},"
            + "\"livenessResult\":{\"status\":\"success\",\"data\":{\"livenessDetected\":true,\"ekycAcceptanceStatus\":2}}}";

    @Rule
    public final ExternalResource chip = PassportChip.rig();

    @Test
    public void passportChipThenLivenessGiveOneMergedResult() throws Exception {
        ActivityController<PassportNFCEkyc> controller = start(PassportNFCEkyc.class, false);
        PassportNFCEkyc ekyc = controller.get();
        scanPassport(ekyc, R.id.new_ekyc_button, null);
        PassportChip.insertKnownPassport();
        // A discovered tag delivered as a new intent after the scan starts the chip read, which
        // shows the reading toast.
        controller.newIntent(PassportChip.discovered());
        assertEquals(ekyc.getString(R.string.sign_ekyc_ekyc_reading_yolo), ShadowToast.getTextOfLatestToast());
        handBackFace(ekyc, Activity.RESULT_OK, "success");

        JsonObject result = result(ekyc);
        for (String key : new String[] {"passport", "passport_nfc", "matchingResult", "livenessResult"}) {
            assertTrue(key, result.has(key));
        }
        JsonObject chip = result.getAsJsonObject("passport_nfc").getAsJsonObject("data");
        assertEquals("A12345678", chip.get("documentNumber").getAsString());
        assertEquals("AH KOW", chip.get("firstNames").getAsString());
        assertTrue(result.get("passportIsValid").getAsBoolean());
        assertTrue(result.get("faceIsMatch").getAsBoolean() && result.get("livenessDetected").getAsBoolean());
        assertTrue(result.get("ekycSuccess").getAsBoolean());
        assertTrue(result.get("isPending").getAsBoolean());
        assertEquals("s-1", result.get("sessionId").getAsString());
        assertFalse(result.toString().contains("ekycAcceptanceStatus"));
        // The chip read begins by selecting file 0x011C, the first ID the shadow records.
        assertEquals(0x011C, (int) PassportChip.selectedIds.get(0)); // EF.CardAccess
    }

    @Test
    public void tooEarlyTagLivenessCancelAndErrorsNoNfc() throws Exception {
        ActivityController<PassportNFCEkyc> controller = start(PassportNFCEkyc.class, false);
        PassportNFCEkyc canceled = controller.get();
        // A tag before any scan is refused with a warning, and the flow stays open for a later
        // scan.
        controller.newIntent(PassportChip.discovered());
        assertEquals(canceled.getString(R.string.warning_have_not_scanned_passport_yet), ShadowToast.getTextOfLatestToast());
        scanPassport(canceled, R.id.new_ekyc_button, null);
        // Chip data passed straight in skips tag discovery, so only the service check and face
        // step remain.
        canceled.submitEkyc(chipData("A12345678"));
        handBackFace(canceled, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
        assertEquals("CANCELLED", shadowOf(canceled).getResultIntent().getStringExtra("STATUS"));

        PassportNFCEkyc failed = start(PassportNFCEkyc.class, false).get();
        scanPassport(failed, R.id.new_ekyc_button, null);
        failed.submitEkyc(chipData("A12345678"));
        handBackFace(failed, Activity.RESULT_OK, "error");
        // With matchingResult in error, its message becomes the flow's error.
        assertEquals("No face", result(failed).get("message").getAsString());

        // With no NFC hardware the activity shows a not-supported dialog on start; its negative
        // button ends the flow with an error result.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        PassportNFCEkyc none = start(PassportNFCEkyc.class, false).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(none.getString(R.string.alert_nfc_not_supported), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("This device does not have NFC support", result(none).get("message").getAsString());
    }

    @Test
    public void failedEncryptionAndClientNotReadyGiveErrors() throws Exception {
        // A 5-byte key is not a valid AES key length, so encrypting the final result fails and the
        // flow reports a parsing error instead.
        ResultHolder.setEncryption("short", null, null, "AES", "AES/ECB/PKCS5Padding");
        PassportNFCEkyc encrypted = start(PassportNFCEkyc.class, true).get();
        scanPassport(encrypted, R.id.new_ekyc_button, null);
        encrypted.submitEkyc(chipData("A12345678"));
        handBackFace(encrypted, Activity.RESULT_OK, "success");
        assertEquals("Failed parsing result, please try again", result(encrypted).get("message").getAsString());

        PassportNFCEkyc notReady = start(PassportNFCEkyc.class, false).get();
        scanPassport(notReady, R.id.new_ekyc_button, null);
        // Clearing the client's sessionId makes the service check fail as not authenticated.
        ReflectionHelpers.setField(EkycSdk.client, "sessionId", null);
        notReady.submitEkyc(chipData("A12345678"));
        // The check runs off the main thread, so the test waits, then runs what it posted to the
        // main looper before reading the result.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(notReady.getString(R.string.error_have_not_authenticated), result(notReady).get("message").getAsString());
    }

    /** Waits for the service check to start face liveness, then hands back its result (status null: cancelled). */
    private static void handBackFace(PassportNFCEkyc ekyc, int resultCode, String status) {
        // A one-slot array, because the lambda can only assign into an effectively final holder.
        ShadowActivity.IntentForResult[] face = new ShadowActivity.IntentForResult[1];
        await(() -> (face[0] = shadowOf(ekyc).getNextStartedActivityForResult()) != null);
        assertEquals(FaceLivenessMatchingAuto.class.getName(), face[0].intent.getComponent().getClassName());
        ResultHolder.save(String.format(FACE, status));
        // A null status means the screen reports CANCELLED; otherwise SUCCESS, with the JSON read
        // from ResultHolder.
        shadowOf(ekyc).receiveResult(face[0].intent, resultCode, new Intent().putExtra("STATUS", status == null ? "CANCELLED" : "SUCCESS"));
    }
}
