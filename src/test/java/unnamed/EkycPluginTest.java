/*
 * Drives the Flutter plugin through MainActivity's messenger. setUp clears static SDK state that
 * would otherwise carry over between tests, starts a local service and builds MainActivity. It
 * also registers handlers on both Flutter API channels that record each message's first element in
 * toDart. call sends one host API message, idles the main looper and returns the reply list.
 * Results reach Dart only through shadow receiveResult calls that stand in for the Ekyc screen
 * returning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.lanrovio.prepaid.redone_prepaid_app.MainActivity;
import com.obrarel.ekyc110.ekyc.Ekyc;

import core.EkycSdk;
import core.ResultHolder;

import ekycservice.EkycService;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The plugin as Dart sees it: MainActivity started, calls sent over the messenger. */
@RunWith(RobolectricTestRunner.class)
public class EkycPluginTest {
    private static final String HOST = "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.";
    private static final String FLUTTER = "dev.flutter.pigeon.wise_ai_ekyc.EkycFlutterApi.";

    /**
     * Keyed by Flutter API method name; a later message for the same method overwrites the earlier
     * one.
     */
    private final Map<String, Object> toDart = new HashMap<>();
    private EkycService service;
    private MainActivity main;
    private BinaryMessenger dart;

    @Before
    public void setUp() throws Exception {
        // EkycSdk.client and ResultHolder are static and survive between tests in one JVM, so they
        // are cleared here to start uninitialised.
        EkycSdk.client = null;
        ResultHolder.save(null);
        ResultHolder.setEncryption(null, null, null, null, null);
        service = new EkycService().start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartMessenger();
        for (String method : new String[] {"onEkycComplete", "onEkycException"}) {
            new BasicMessageChannel<>(dart, FLUTTER + method, EkycFlutterApi.Companion.getCodec())
                    .setMessageHandler((message, reply) -> {
                        toDart.put(method, ((List<?>) message).get(0));
                        reply.reply(Collections.emptyList());
                    });
        }
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private List<?> call(String method, Object args) {
        // A one-element array lets the reply lambda hand the value back.
        Object[] answer = new Object[1];
        new BasicMessageChannel<>(dart, HOST + method, EkycHostApi.Companion.getCodec())
                .send(args, reply -> answer[0] = reply);
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null if no reply arrived while the looper was idled.
        return (List<?>) answer[0];
    }

    private ObraRelConfig config(String apiKey) {
        return new ObraRelConfig(service.url(), apiKey, null, null, null, null, null);
    }

    @Test
    public void appStartRegistersPluginThatAnswersPlatformVersion() {
        assertEquals(Collections.singletonList("Android " + Build.VERSION.RELEASE), call("getPlatformVersion", null));
    }

    @Test
    public void setupConfigOpensSessionAndReportsWrongKey() {
        // A successful void call replies with a one-element list holding null.
        assertEquals(Collections.singletonList(null), call("setupConfig", Collections.singletonList(config(service.apiKey()))));
        assertTrue(EkycSdk.client.isReady());

        List<?> refused = call("setupConfig", Collections.singletonList(config("wrong-key")));
        // An error reply is a three-element list, with the message text at index 1.
        assertEquals(3, refused.size());
        assertTrue(String.valueOf(refused.get(1)), String.valueOf(refused.get(1)).contains("Invalid API key"));
        assertFalse(EkycSdk.client.isReady());
    }

    @Test
    public void performCallsStartEkycWithCountryAndIdType() {
        // Each row holds the method, its arguments, the expected COUNTRY_CODE (null means not
        // checked) and the expected ID_TYPE.
        Object[][] cases = {
            {"performAnyIdEkyc", Collections.singletonList(new EkycRequest("IDN", "ID")), "IDN", "ID"},
            {"performMyKadEkyc", null, "MYS", "ID"},
            {"performPassportEkyc", null, null, "PASSPORT"},
        };
        for (Object[] c : cases) {
            assertEquals(Collections.singletonList(null), call((String) c[0], c[1]));
            // getNext removes the intent from the queue, so each row reads the one its own call
            // started.
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Ekyc.class.getName(), started.getComponent().getClassName());
            if (c[2] != null) {
                assertEquals(c[2], started.getStringExtra("COUNTRY_CODE"));
            }
            assertEquals(c[3], started.getStringExtra("ID_TYPE"));
        }
    }

    @Test
    public void finishedEkycGoesToOnEkycCompleteAndCancelToOnEkycException() {
        call("setupConfig", Collections.singletonList(config(service.apiKey())));
        call("performAnyIdEkyc", Collections.singletonList(new EkycRequest("MYS", "ID")));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        String json = "{\"status\":\"success\",\"ekycSuccess\":true,\"sessionId\":\"" + ResultHolder.getSessionId() + "\"}";
        // Saved before the result is delivered, because onEkycComplete must forward exactly this
        // stored string.
        ResultHolder.save(json);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
        assertEquals(json, toDart.get("onEkycComplete"));
        assertNull(toDart.get("onEkycException"));

        call("performAnyIdEkyc", Collections.singletonList(new EkycRequest("MYS", "ID")));
        started = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled result goes to onEkycException, and its text includes the status as JSON.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent().putExtra("STATUS", "CANCELLED"));
        assertTrue(String.valueOf(toDart.get("onEkycException")),
                String.valueOf(toDart.get("onEkycException")).contains("\"status\":\"CANCELLED\""));
    }

    @Test
    public void performBeforeSetupConfigEndsInNotInitializedException() {
        assertEquals(Collections.singletonList(null), call("performMyKadEkyc", null));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The client was cleared in setUp, so Ekyc finishes during setup without doing any work.
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, started.intent).setup().get();
        assertTrue(ekyc.isFinishing());
        // Passes Ekyc's own result code and intent to MainActivity, as Android would.
        shadowOf(main).receiveResult(started.intent, shadowOf(ekyc).getResultCode(), shadowOf(ekyc).getResultIntent());
        assertNull(toDart.get("onEkycComplete"));
        assertTrue(String.valueOf(toDart.get("onEkycException")),
                String.valueOf(toDart.get("onEkycException")).contains("ObraRelApp is not initialized."));
    }

    @Test
    public void codecRoundTripsRequestAndConfig() {
        List<Object> values = Arrays.asList(new EkycRequest("IDN", "ID"),
                new ObraRelConfig("http://127.0.0.1:1", "key", "k", "0123456789abcdef", "salt", "AES", "AES/CBC/PKCS5Padding"));
        ByteBuffer bytes = EkycMessageCodec.INSTANCE.encodeMessage(values);
        // Flip makes the written bytes readable from the start; without it, decoding would begin
        // at the end of the data.
        bytes.flip();
        assertEquals(values, EkycMessageCodec.INSTANCE.decodeMessage(bytes));
    }
}
