/*
 * Tests EkycClient and ResultEncryptor against a local EkycService that is started fresh for every
 * test. setUp initialises EkycSdk with that service's URL and key, so EkycSdk.client is the client
 * under test, and tearDown stops the service. Requests are asynchronous: run attaches a callback
 * that fills success or error, then pumps the main looper until one is set. The encryption test
 * decrypts ResultEncryptor's output with plain JCE, once with a PBKDF2 key and once with the raw
 * key bytes.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import callback.ResultCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ekycservice.EkycService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ResultEncryptor;

/** The SDK core: core.EkycClient against the service stand-in, and result encryption. */
@RunWith(RobolectricTestRunner.class)
public class EkycCoreTest {
    private EkycService service;
    /**
     * Written by the callback in run. Both fields are reset before each request, so a value left
     * over from an earlier run cannot end the wait loop.
     */
    private Object success;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        service = new EkycService().start();
        EkycSdk.init(RuntimeEnvironment.getApplication(), service.url(), service.apiKey());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Executes the request and waits for its callback on the main looper. */
    private void run(EkycClient.Request request) throws InterruptedException {
        success = null;
        error = null;
        request.setCallback(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                success = result;
            }

            @Override
            public void onError(Exception e) {
                error = e;
            }
        }).execute();
        // Caps the wait at 20 seconds. If neither callback fires, the loop ends with both fields
        // null and the assertions that follow fail.
        long deadline = System.currentTimeMillis() + 20_000;
        while (success == null && error == null && System.currentTimeMillis() < deadline) {
            // idleFor runs the tasks posted to the main looper, where the callback is delivered;
            // the short sleep lets background threads make progress between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A camera input file (decodeFile would need java.io opened to Robolectric). */
    private static Bitmap picture(String name) throws IOException {
        // The path is relative to the working directory, so tests must run from the project root.
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/camera", name));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private JsonObject data() {
        // Fails fast on an error first, then reads success as JSON text and returns its data
        // object.
        assertNull(error);
        return JsonParser.parseString((String) success).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    public void knownFrontReturnsItsDataAndUnknownImageReachesOnError() throws Exception {
        Bitmap front = picture("id_front.png");
        run(EkycSdk.client.uploadImage(front, "FRONT", false, "mykad", "sdkVer=test"));
        JsonObject data = data();
        assertEquals("900101-14-5677", data.get("idNumber").getAsString());
        assertTrue(data.get("isValid").getAsBoolean());

        // A single-colour 640x400 fill matches no document, so the service answers with an error
        // that must arrive through onError with success left null.
        Bitmap plain = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(40, 120, 200));
        run(EkycSdk.client.uploadImage(plain, "FRONT", false, "mykad", "sdkVer=test"));
        assertNull(success);
        assertEquals("Document not recognised", error.getMessage());
    }

    @Test
    public void wrongApiKeyIsRefused() {
        // init throws synchronously on a refused key and leaves the client not ready.
        IOException refused = assertThrows(IOException.class,
                () -> EkycSdk.init(RuntimeEnvironment.getApplication(), service.url(), "wrong-key"));
        assertEquals("Invalid API key", refused.getMessage());
        assertFalse(EkycSdk.client.isReady());
    }

    @Test
    public void imagePairGivesFrontAndBack() throws Exception {
        Bitmap front = picture("id_front.png");
        Bitmap back = picture("id_back.png");
        run(EkycSdk.client.uploadImagePair(front, back, "", false, "mykad", "sdkVer=test"));
        JsonObject data = data();
        assertEquals("FRONT", data.getAsJsonObject("frontID").get("side").getAsString());
        assertEquals("900101-14-5677", data.getAsJsonObject("frontID").get("idNumber").getAsString());
        assertEquals("BACK", data.getAsJsonObject("backID").get("side").getAsString());
    }

    @Test
    public void encryptedResultDecryptsWithSameSettings() throws Exception {
        String plain = "{\"status\":\"success\",\"ekycSuccess\":true,\"sessionId\":\"" + EkycSdk.client.getSessionId() + "\"}";
        String iv = "0123456789abcdef";
        String salted = ResultEncryptor.encrypt(plain, "passphrase", iv, "salt", "AES", "AES/CBC/PKCS5Padding");
        // Derives the key with PBKDF2-HMAC-SHA256 at 65536 iterations and 256 bits from the
        // passphrase and salt. Decryption matching the plain text proves the encryptor uses
        // exactly these settings.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("passphrase".toCharArray(), "salt".getBytes(StandardCharsets.UTF_8), 65536, 256))
                .getEncoded();
        assertEquals(plain, decrypt(salted, derived, iv));

        // Without a salt the key's own bytes are the AES key.
        String key = "0123456789abcdef0123456789abcdef";
        String unsalted = ResultEncryptor.encrypt(plain, key, iv, null, "AES", "AES/CBC/PKCS5Padding");
        // The IV is the same in both calls, so the ciphertexts differ only because the key
        // differs.
        assertNotEquals(salted, unsalted);
        // The 32 ASCII characters give 32 UTF-8 bytes, which is a 256-bit AES key used as is.
        assertEquals(plain, decrypt(unsalted, key.getBytes(StandardCharsets.UTF_8), iv));
    }

    private static String decrypt(String base64, byte[] key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 16-character IV string gives 16 bytes, one AES block, as CBC requires.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // The input is Base64 of the ciphertext, so it is decoded before doFinal.
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
