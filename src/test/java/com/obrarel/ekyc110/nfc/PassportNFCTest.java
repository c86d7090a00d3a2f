/*
 * Runs PassportNFC end to end with PassportChip as the IsoDep shadow. scanPassport fakes the OCR
 * step, controller.newIntent delivers a tag, and the result JSON is read back from ResultHolder.
 * Other tests call submitResult with chipData directly to check encryption, a service answer
 * without its success message, an unknown passport number, an OCR error, a read timeout, a silent
 * chip and a device without NFC. The rule resets the chip files, encryption and NFC hardware
 * around each test.
 */
package com.obrarel.ekyc110.nfc;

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
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ScreenRig;

import core.EkycSdk;
import core.ResultHolder;
import ekyc.StringRes;
import ekyc.ViewIdRes;
import ekycservice.EkycService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG7File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** PassportNFC: passport OCR first, then the chip read over IsoDep, the service check and the result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PassportChip.class)
public class PassportNFCTest {
    @Rule
    public final ExternalResource chip = PassportChip.rig();

    @Test
    public void scansPassportThenReadsChipAndReturnsItsData() throws Exception {
        ActivityController<PassportNFC> controller = start(PassportNFC.class, false);
        PassportNFC nfc = controller.get();
        scanPassport(nfc, ViewIdRes.startButton, null);
        // Once the OCR result is accepted, the screen must show the NFC panel and wait for a chip.
        assertEquals(View.VISIBLE, nfc.findViewById(ViewIdRes.nfcPanel).getVisibility());

        PassportChip.insertKnownPassport();
        // DG5 and DG7 are added to the known passport, each with a one-byte image (5 and 7), whose
        // Base64 forms are BQ== and Bw==.
        PassportChip.files.put(0x0105, new DG5File(List.of(new DisplayedImageInfo(ImageInfo.TYPE_PORTRAIT, new byte[] {5}))).getEncoded());
        PassportChip.files.put(0x0107, new DG7File(List.of(new DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, new byte[] {7}))).getEncoded());
        // newIntent delivers the tag the same way foreground dispatch does while the screen is
        // resumed.
        controller.newIntent(PassportChip.discovered());
        // The reading toast must appear as soon as the tag arrives, before the result.
        assertEquals(nfc.getString(StringRes.readingChip), ShadowToast.getTextOfLatestToast());
        JsonObject data = result(nfc).getAsJsonObject("data");
        assertEquals("A12345678", data.get("documentNumber").getAsString());
        assertEquals("TAN", data.get("lastName").getAsString());
        assertEquals("AH KOW", data.get("firstNames").getAsString());
        assertEquals("1990-01-01", data.get("birthDate").getAsString());
        assertEquals("2030-01-01", data.get("expiryDate").getAsString());
        // The face data is the JPEG of face.png in Base64, which must be longer than 1000
        // characters.
        assertTrue(data.get("faceImageData").getAsString().length() > 1000);
        // trim allows a trailing line break after the Base64 text.
        assertEquals("BQ==", data.get("displayedImageData").getAsString().trim());
        assertEquals("Bw==", data.get("signatureData").getAsString().trim());
        // The first file selected must be 0x011C. The chip has no such file and answers 6A 82, yet
        // the read still produces the full result.
        assertEquals(0x011C, (int) PassportChip.selectedIds.get(0)); // EF.CardAccess
    }

    @Test
    public void encryptedResultCarriesSessionAndDecryptsToTheData() throws Exception {
        // The key and IV given here are the ones the test decrypts with below.
        ResultHolder.setEncryption("0123456789abcdef", "fedcba9876543210", null, "AES", "AES/CBC/PKCS5Padding");
        PassportNFC nfc = start(PassportNFC.class, true).get();
        // submitResult skips the chip read and sends chipData straight to the service check.
        nfc.submitResult(chipData("A12345678"));
        JsonObject result = result(nfc);
        assertEquals(EkycSdk.client.getSessionId(), result.get("sessionId").getAsString());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
        // Base64-decoding encryptedResult and decrypting it with AES/CBC/PKCS5Padding must give
        // JSON whose data holds the document number.
        JsonObject plain = JsonParser.parseString(new String(cipher.doFinal(
                Base64.getDecoder().decode(result.get("encryptedResult").getAsString())), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("A12345678", plain.getAsJsonObject("data").get("documentNumber").getAsString());
    }

    @Test
    public void answerWithoutSuccessMessageGivesAnError() throws Exception {
        // A second ScreenRig, made by hand rather than as a rule, is started and stopped
        // explicitly; its edit hook removes response_message from the service's answer.
        ScreenRig rig = new ScreenRig();
        rig.start(new EkycService());
        rig.edit = answer -> {
            answer.remove("response_message");
            return answer;
        };
        PassportNFC nfc = start(PassportNFC.class, false).get();
        nfc.submitResult(chipData("A12345678"));
        assertEquals("Failed parsing result, please try again", result(nfc).get("message").getAsString());
        rig.stop();
    }

    @Test
    public void tagTooEarlyTimeoutSilentChipErrorsAndNoNfc() throws Exception {
        ActivityController<PassportNFC> controller = start(PassportNFC.class, false);
        PassportNFC nfc = controller.get();
        // A tag before any OCR must only raise the missingPassportDetails toast.
        controller.newIntent(PassportChip.discovered());
        assertEquals(nfc.getString(StringRes.missingPassportDetails), ShadowToast.getTextOfLatestToast());

        // The timeout starts with the NFC panel: no chip within TIMEOUT_PERIOD -> read-failed dialog; retry.
        scanPassport(nfc, ViewIdRes.startButton, null);
        // Advancing 5 seconds, the TIMEOUT_PERIOD set by start, with no chip brings up the
        // read-failed dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog timeout = readFailed(nfc);
        timeout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A chip that does not answer: the retry dialog at once (not the restarted timeout's), the screen stays.
        long tagged = SystemClock.uptimeMillis();
        // The tag time is noted so the check below proves the dialog came from the failed read,
        // not from a restarted 5-second timeout.
        controller.newIntent(PassportChip.discovered());
        // Waits for a new dialog, because the timeout dialog stays the latest one until another is
        // shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != timeout);
        readFailed(nfc);
        assertTrue(SystemClock.uptimeMillis() - tagged < 5000);
        assertFalse(nfc.isFinishing());

        // A passport number the service does not know: its error is returned.
        nfc.submitResult(chipData("B99999999"));
        assertEquals("Passport B99999999 not recognised", result(nfc).get("message").getAsString());

        // A fresh screen whose OCR answers with an error status must return that error message.
        PassportNFC failed = start(PassportNFC.class, false).get();
        scanPassport(failed, ViewIdRes.startButton, "{\"status\":\"error\",\"code\":\"UNKNOWN_DOCUMENT\",\"message\":\"Document not recognised\"}");
        assertEquals("Document not recognised", result(failed).get("message").getAsString());

        // With NFC hardware switched off, the new screen must show the nfcUnsupported dialog as it
        // starts, and its negative button must end with the no-NFC message.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        PassportNFC none = start(PassportNFC.class, false).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(none.getString(StringRes.nfcUnsupported), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("This device does not have NFC support", result(none).get("message").getAsString());
    }

    private static AlertDialog readFailed(Activity screen) {
        // The latest alert must be showing with the read-failed title; the dialog is returned so
        // the caller can click it or compare it with a later one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(StringRes.readFailedTitle), shadowOf(dialog).getTitle().toString());
        return dialog;
    }
}
