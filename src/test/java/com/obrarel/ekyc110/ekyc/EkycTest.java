/*
 * Drives the Ekyc activity step by step against a local EkycService and checks the single JSON
 * result it leaves in ResultHolder. Each test starts Ekyc with country, ID type and encryption
 * extras. step pops the screen Ekyc launched for result, checks its class, stores that screen's
 * JSON in ResultHolder and returns a SUCCESS status. Ekyc then starts the next step or finishes,
 * and result reads the merged JSON back. ResultHolder's encryption settings are static, so setUp
 * clears them before every test.
 */
package com.obrarel.ekyc110.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;

import core.EkycSdk;
import core.ResultHolder;
import ekycservice.EkycService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The Ekyc flow: which step it starts, how it merges the steps' results, errors and cancel. */
@RunWith(RobolectricTestRunner.class)
public class EkycTest {
    /**
     * One ID side's reply; %s fills isValid with true or false.
     */
    private static final String ID_SIDE = "{\"status\":\"success\",\"data\":{\"isValid\":%s}}";
    /**
     * A face step's reply; %d fills matchingResult's ekycAcceptanceStatus. The tests pass 2 where
     * they expect isPending true and 1 where they expect it false.
     */
    private static final String FACE = "{\"matchingResult\":{\"status\":\"success\",\"sessionId\":\"s-1\",\"data\":"
            + "{\"faceIsMatch\":true,\"livenessDetected\":true,\"ekycAcceptanceStatus\":%d}},"
            + "\"livenessResult\":{\"status\":\"success\",\"data\":{\"livenessDetected\":true,\"ekycAcceptanceStatus\":1}}}";

    /**
     * A fresh local service per test; its URL and key initialise EkycSdk, and tearDown stops it.
     */
    private EkycService service;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and audio permissions are granted before any Ekyc activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        service = new EkycService().start();
        EkycSdk.init(app, service.url(), service.apiKey());
        // Null settings leave the result plain unless a test turns encryption on again.
        ResultHolder.setEncryption(null, null, null, null, null);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void myKadThenLivenessGivesOneMergedResult() {
        Ekyc ekyc = start("MYS", "ID", false);
        step(ekyc, MyKadOcr.class, Activity.RESULT_OK, "{\"idFront\":" + String.format(ID_SIDE, true)
                + ",\"idBack\":" + String.format(ID_SIDE, true) + "}");
        Intent face = step(ekyc, FaceLivenessMatchingAuto.class, Activity.RESULT_OK, String.format(FACE, 2));
        // getBooleanExtra defaults to true here, so a false reading shows Ekyc put the extra in
        // explicitly as false.
        assertFalse(face.getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", true));

        JsonObject result = result(ekyc);
        // The raw results of both steps stay in the merged JSON, next to the flattened flags
        // checked below.
        for (String key : new String[] {"idFront", "idBack", "matchingResult", "livenessResult"}) {
            assertTrue(key, result.has(key));
        }
        assertTrue(result.get("idFrontIsValid").getAsBoolean() && result.get("idBackIsValid").getAsBoolean());
        assertTrue(result.get("faceIsMatch").getAsBoolean() && result.get("livenessDetected").getAsBoolean());
        assertTrue(result.get("ekycSuccess").getAsBoolean());
        assertTrue(result.get("isPending").getAsBoolean());
        assertEquals("s-1", result.get("sessionId").getAsString());
        // The acceptance status is turned into isPending and ekycSuccess and never appears in the
        // merged output.
        assertFalse(result.toString().contains("ekycAcceptanceStatus"));
    }

    @Test
    public void passportAndOtherIdTypesTakeTheirOwnChecks() {
        Ekyc passport = start("MYS", "PASSPORT", false);
        step(passport, PassportOcr.class, Activity.RESULT_OK,
                "{\"status\":\"success\",\"data\":{\"passportNumber\":\"A12345678\",\"validCheckDigits\":false}}");
        step(passport, FaceLivenessMatchingAuto.class, Activity.RESULT_OK, String.format(FACE, 1));
        JsonObject result = result(passport);
        assertEquals("A12345678", result.getAsJsonObject("passport").getAsJsonObject("data").get("passportNumber").getAsString());
        // validCheckDigits false becomes passportIsValid false, and that alone makes ekycSuccess
        // false even though the face step matched.
        assertFalse(result.get("passportIsValid").getAsBoolean());
        assertFalse(result.get("ekycSuccess").getAsBoolean());
        // Status 1 gives isPending false.
        assertFalse(result.get("isPending").getAsBoolean());

        // Another country's ID: the pair result is flattened and the back side is optional.
        Ekyc other = start("IDN", "ID", false);
        Intent ocr = step(other, MyKadOcr.class, Activity.RESULT_OK,
                "{\"idFront\":{\"status\":\"success\",\"data\":{\"frontID\":{\"isValid\":true,\"name\":\"TAN\"}}}}");
        // The screen receives the country and type joined and lower-cased, here IDN and ID
        // becoming idn_id.
        assertEquals("idn_id", ocr.getStringExtra("ID_TYPE"));
        step(other, FaceLivenessMatchingAuto.class, Activity.RESULT_OK, String.format(FACE, 1));
        result = result(other);
        assertEquals("TAN", result.getAsJsonObject("idFront").getAsJsonObject("data").get("name").getAsString());
        assertTrue(result.get("ekycSuccess").getAsBoolean());
        // With no idBack in the reply, idBackIsValid is JSON null rather than false, and
        // ekycSuccess stays true.
        assertTrue(result.get("idBackIsValid").isJsonNull());
    }

    @Test
    public void encryptedResultDecryptsToThePlainOne() throws Exception {
        // A 16-byte key and a 16-byte IV for AES in CBC mode with PKCS5 padding; the same values
        // decrypt the result below.
        ResultHolder.setEncryption("0123456789abcdef", "fedcba9876543210", null, "AES", "AES/CBC/PKCS5Padding");
        Ekyc ekyc = start("MYS", "ID", true);
        step(ekyc, MyKadOcr.class, Activity.RESULT_OK, "{\"idFront\":" + String.format(ID_SIDE, true)
                + ",\"idBack\":" + String.format(ID_SIDE, false) + "}");
        step(ekyc, FaceLivenessMatchingAuto.class, Activity.RESULT_OK, String.format(FACE, 1));

        JsonObject result = result(ekyc);
        // sessionId stays readable beside encryptedResult.
        assertEquals("s-1", result.get("sessionId").getAsString());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
        // encryptedResult is Base64 of the cipher text of the plain merged JSON.
        JsonObject plain = JsonParser.parseString(new String(cipher.doFinal(
                Base64.getDecoder().decode(result.get("encryptedResult").getAsString())), StandardCharsets.UTF_8)).getAsJsonObject();
        // The back side was invalid, so the decrypted flags are false, just as a plain result
        // would show.
        assertFalse(plain.get("idBackIsValid").getAsBoolean());
        assertFalse(plain.get("ekycSuccess").getAsBoolean());
    }

    @Test
    public void errorsAndCancelEndTheFlow() {
        Ekyc missing = start(null, "ID", false);
        // A missing country ends the flow at once, still with RESULT_OK, and the error rides in
        // the result's message.
        assertEquals("Missing Parameter", result(missing).get("message").getAsString());

        Ekyc failed = start("MYS", "ID", false);
        step(failed, MyKadOcr.class, Activity.RESULT_OK,
                "{\"idFront\":{\"status\":\"error\",\"code\":\"UNKNOWN_DOCUMENT\",\"message\":\"Card not recognised\"}}");
        assertEquals("Card not recognised", result(failed).get("message").getAsString());

        Ekyc canceled = start("MYS", "ID", false);
        step(canceled, MyKadOcr.class, Activity.RESULT_OK, "{\"idFront\":" + String.format(ID_SIDE, true)
                + ",\"idBack\":" + String.format(ID_SIDE, true) + "}");
        Intent data = new Intent().putExtra("STATUS", "CANCELLED");
        ShadowActivity.IntentForResult face = shadowOf(canceled).getNextStartedActivityForResult();
        // A cancelled face step is not an error result: Ekyc finishes with RESULT_CANCELED and
        // hands back the step's STATUS extra.
        shadowOf(canceled).receiveResult(face.intent, Activity.RESULT_CANCELED, data);
        assertTrue(canceled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
        assertEquals("CANCELLED", shadowOf(canceled).getResultIntent().getStringExtra("STATUS"));
    }

    @Test
    public void stepsWithoutResultAndMissingFieldsGiveErrors() {
        Ekyc idStep = start("MYS", "ID", false);
        // RESULT_CANCELED with no data intent is a step with no result and is reported as an
        // error, not as a cancel.
        shadowOf(idStep).receiveResult(shadowOf(idStep).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("The step ended without a result", result(idStep).get("message").getAsString());

        Ekyc faceStep = start("MYS", "ID", false);
        step(faceStep, MyKadOcr.class, Activity.RESULT_OK, "{\"idFront\":" + String.format(ID_SIDE, true)
                + ",\"idBack\":" + String.format(ID_SIDE, true) + "}");
        shadowOf(faceStep).receiveResult(shadowOf(faceStep).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("The step ended without a result", result(faceStep).get("message").getAsString());

        Ekyc noStatus = start("MYS", "PASSPORT", false);
        step(noStatus, PassportOcr.class, Activity.RESULT_OK,
                "{\"status\":\"success\",\"data\":{\"passportNumber\":\"A12345678\",\"validCheckDigits\":true}}");
        // Without matchingResult's ekycAcceptanceStatus the merge fails and the flow ends with the
        // parsing error.
        step(noStatus, FaceLivenessMatchingAuto.class, Activity.RESULT_OK, String.format(FACE, 1).replace(",\"ekycAcceptanceStatus\":1", ""));
        assertEquals("Failed parsing result, please try again", result(noStatus).get("message").getAsString());
    }

    private static Ekyc start(String countryCode, String idType, boolean encryption) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ekyc.class)
                .putExtra("COUNTRY_CODE", countryCode).putExtra("ID_TYPE", idType).putExtra("IF_ENCRYPTION", encryption);
        // setup runs the activity through onCreate and resume, by which point Ekyc has already
        // started its first step.
        return Robolectric.buildActivity(Ekyc.class, intent).setup().get();
    }

    /** Checks the step Ekyc started, stores the step's result as the screen would and hands it back. */
    private static Intent step(Ekyc ekyc, Class<?> screen, int resultCode, String json) {
        ShadowActivity.IntentForResult started = shadowOf(ekyc).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The step's JSON goes into ResultHolder before the result is delivered, because the
        // returned intent carries only STATUS.
        ResultHolder.save(json);
        shadowOf(ekyc).receiveResult(started.intent, resultCode, new Intent().putExtra("STATUS", "SUCCESS"));
        return started.intent;
    }

    private static JsonObject result(Ekyc ekyc) {
        // Every finished flow here, error or not, is expected to end with RESULT_OK.
        assertTrue(ekyc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ekyc).getResultCode());
        return JsonParser.parseString(ResultHolder.getResult()).getAsJsonObject();
    }
}
