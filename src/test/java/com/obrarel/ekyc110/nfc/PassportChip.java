/*
 * Serves a passport chip from the static files map in place of Robolectric's IsoDep shadow, and
 * gathers the steps the NFC tests share. rig runs setUp before each test, which grants
 * permissions, turns on NFC, starts EkycService and initialises the SDK; after the test it stops
 * the service. start, scanPassport, chipData, result and await drive a screen. insertKnownPassport
 * fills the chip, and discovered builds the tag intent. files and selectedIds are static and
 * shared between the shadow and the tests, so setUp resets them. transceive keeps the last
 * selected file in the instance between SELECT and READ BINARY.
 */
package com.obrarel.ekyc110.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ScreenRig;
import com.obrarel.ekyc110.ocr.PassportOcr;

import core.EkycSdk;
import core.ResultHolder;
import ekycservice.EkycService;
import nfc.PassportNfcData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.sf.scuba.data.Gender;

import org.junit.rules.ExternalResource;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test side of the NFC screens' tests: a passport chip behind IsoDep that answers SELECT and READ
 * BINARY from its files in plain (no access control, so the screens read it without BAC), or no
 * chip at all (use with @Config(shadows = PassportChip.class)); and the tests' shared steps.
 */
@Implements(IsoDep.class)
public class PassportChip extends ShadowIsoDep {
    /**
     * Status word 90 00, the ISO 7816 success answer, returned for every SELECT the chip accepts.
     */
    private static final byte[] OK = {(byte) 0x90, 0};
    /** The chip's files by file id; null: the chip does not answer. */
    public static Map<Integer, byte[]> files;
    /** The file ids the screens selected, in order. */
    public static final List<Integer> selectedIds = new ArrayList<>();
    /**
     * The file of the last SELECT by file id, which READ BINARY reads from; null after a select of
     * an unknown file.
     */
    private byte[] selected;

    /** A test rule: each test gets setUp(); after it, the service is stopped and the NFC hardware is back. */
    public static ExternalResource rig() {
        return new ExternalResource() {
            private EkycService service;

            @Override
            protected void before() throws IOException {
                // Each test gets its own service and clean chip state before it runs.
                service = setUp();
            }

            @Override
            protected void after() {
                service.stop();
                // A test may switch the NFC hardware off, and that shadow state is static, so it
                // is switched back on for the next test.
                ShadowNfcAdapter.setNfcHardwareExists(true);
            }
        };
    }

    /** Permissions, an enabled NFC adapter, no chip, no encryption; the service stand-in started. */
    private static EkycService setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both the system feature and an enabled default adapter are set so the screens find NFC
        // present and on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        EkycService service = new EkycService().start();
        // The SDK is pointed at this service with its own API key, which gives the screens a
        // session.
        EkycSdk.init(app, service.url(), service.apiKey());
        ResultHolder.setEncryption(null, null, null, null, null);
        // No chip answers until a test calls insertKnownPassport.
        files = null;
        selectedIds.clear();
        return service;
    }

    /**
     * Builds the screen with a TIMEOUT_PERIOD of 5 and the encryption flag as extras; setup()
     * takes it through create, start and resume.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, boolean encryption) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("TIMEOUT_PERIOD", 5).putExtra("IF_ENCRYPTION", encryption);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Instruction dialog -> start -> PassportOcr, whose result (as the service answers for passport.png) is handed back. */
    public static void scanPassport(Activity screen, int startButton, String ocrResult) {
        // Clicks start in the instruction dialog, after which the next started activity must be
        // PassportOcr.
        ShadowDialog.getLatestDialog().findViewById(startButton).performClick();
        ShadowActivity.IntentForResult ocr = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PassportOcr.class.getName(), ocr.intent.getComponent().getClassName());
        // The OCR JSON is saved in ResultHolder before the result is delivered, so the screen
        // finds it when it handles STATUS SUCCESS. A null ocrResult uses the default passport
        // answer.
        ResultHolder.save(ocrResult != null ? ocrResult : "{\"status\":\"success\",\"data\":{\"passportNumber\":\"A12345678\","
                + "\"validCheckDigits\":true,\"birthDate\":{\"originalString\":\"900101\",\"year\":1990},"
                + "\"expiryDate\":{\"originalString\":\"300101\",\"year\":2030}}}");
        shadowOf(screen).receiveResult(ocr.intent, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
    }

    /** Data as a chip read hands it to the screen's submit step. */
    public static PassportNfcData chipData(String number) {
        PassportNfcData data = new PassportNfcData();
        data.setDocumentNumber(number);
        data.setLastName("TAN");
        data.setFaceImageData("/9j/4AAQ\n");
        return data;
    }

    /** Idles the main looper until the screen finishes, then reads its JSON result. */
    public static JsonObject result(Activity screen) {
        // The screen must finish with RESULT_OK even when the JSON it returns reports an error.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return JsonParser.parseString(ResultHolder.getResult()).getAsJsonObject();
    }

    public static void await(BooleanSupplier done) {
        try {
            // Waits up to 20 seconds and turns interruption into a test failure, so callers need
            // no throws clause.
            ScreenRig.waitFor(done, 20_000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The passport of known.json: EF.COM, DG1 (its MRZ) and DG2 (face.png as JPEG). */
    public static void insertKnownPassport() throws IOException {
        MRZInfo mrz = new MRZInfo("P<MYSTAN<<AH<KOW<<<<<<<<<<<<<<<<<<<<<<<<<<<<A123456784MYS9001011M3001019900101145677<<58");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // face.png is re-encoded as JPEG, and that byte count is passed to FaceImageInfo with the
        // stream.
        ImageIO.write(ImageIO.read(new File("stubs/camera/face.png")), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        FaceImageInfo face = new FaceImageInfo(Gender.MALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, new int[3], new int[3],
                1, 1, 2, 0, 0, new FaceImageInfo.FeaturePoint[0], 100, 100, new ByteArrayInputStream(image), image.length, 0);
        files = new HashMap<>();
        // File ids 0x011E, 0x0101 and 0x0102 are EF.COM, DG1 and DG2. EF.COM lists tags 0x61 and
        // 0x75, which are the tags of DG1 and DG2.
        files.put(0x011E, new COMFile("1.7", "4.0.0", new int[] {0x61, 0x75}).getEncoded());
        files.put(0x0101, new DG1File(mrz).getEncoded());
        files.put(0x0102, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded());
    }

    /** The intent foreground dispatch hands the screen when an IsoDep tag comes near. */
    public static Intent discovered() {
        // createMockTag is a hidden Tag factory, so reflection supplies the id bytes, a tech list
        // holding only ISO_DEP, one empty extras Bundle and a service handle of 1.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {3}), // TagTechnology.ISO_DEP
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, 1L));
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        // Without files every APDU fails, which behaves like a chip that does not answer.
        if (files == null) {
            throw new IOException("Transceive failed");
        }
        // The instruction byte is at index 1, after CLA.
        int ins = apdu[1] & 0xFF;
        // SELECT with P1 of 4 selects by application name and is always accepted.
        if (ins == 0xA4 && apdu[2] == 4) {
            return OK; // the eMRTD applet
        } else if (ins == 0xA4) {
            // Any other SELECT reads the file id from the two data bytes after Lc. For example, 01
            // 1E gives 0x011E. The id is recorded even when the file is missing, and a missing
            // file answers 6A 82 (file not found).
            int fileId = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            selectedIds.add(fileId);
            selected = files.get(fileId);
            return selected == null ? new byte[] {0x6A, (byte) 0x82} : OK;
        } else if (ins == 0xB0 && selected != null) {
            // The top bit of P1 is masked off, and the rest of P1 with P2 forms the offset. For
            // example, P1 0x01 and P2 0x20 give 288.
            int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
            // The last byte is taken as Le when the APDU has more than four bytes. Zero or no Le
            // means 256. For example, Le 0xDF gives 223.
            int length = apdu.length > 4 && apdu[apdu.length - 1] != 0 ? apdu[apdu.length - 1] & 0xFF : 256;
            // The end is clamped to the file length, so a read near the end returns only the rest.
            // For example, a 300-byte file read at offset 256 with Le 256 returns 44 bytes.
            byte[] data = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + length));
            // copyOf pads with a zero byte, so only 0x90 needs setting to end the answer with 90
            // 00.
            byte[] answer = Arrays.copyOf(data, data.length + 2);
            answer[data.length] = (byte) 0x90;
            return answer;
        }
        // Any other instruction, and READ BINARY with no selected file, answers 6D 00 (instruction
        // not supported).
        return new byte[] {0x6D, 0};
    }
}
