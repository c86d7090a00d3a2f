/*
 * Runs the plugin flow twice and prints every message. First, with no config, performMyKadEkyc
 * must end in onEkycException. Then a local service is started, setupConfig gets its URL and key,
 * permissions are granted, and performAnyIdEkyc for MYS/ID is driven until Dart hears back. drive
 * builds each screen started for result, drives it until it finishes and hands its result back,
 * recursing for nested screens. playUser picks the camera image from the screen type and its
 * prompt. The answered and captures fields carry state across these steps.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.lanrovio.prepaid.redone_prepaid_app.MainActivity;
import com.obrarel.ekyc110.ocr.MyKadOcr;

import ekycservice.EkycService;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import res.StringRes;
import res.ViewIdRes;

import unnamed.EkycFlutterApi;
import unnamed.EkycHostApi;
import unnamed.EkycRequest;
import unnamed.ObraRelConfig;

/**
 * The start: MainActivity under Robolectric, with this class playing Dart (calls on the host API,
 * handlers for the Flutter API), Android (each screen started for result is built, run and its
 * result handed back) and the user (capture clicks, the card's sides held to the camera). It
 * prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class EkycExample {
    /**
     * Channel name prefixes; the method name is appended to form each channel.
     */
    private static final String HOST = "dev.flutter.pigeon.wise_ai_ekyc.EkycHostApi.";
    private static final String FLUTTER = "dev.flutter.pigeon.wise_ai_ekyc.EkycFlutterApi.";
    /**
     * Two minutes per drive call; each nested drive has its own deadline.
     */
    private static final long TIMEOUT_MS = 120_000;

    /**
     * Set by either Flutter API handler; drive stops waiting when it is true.
     */
    private boolean answered;
    /**
     * Counts capture clicks over the whole run, so the front is taken once and then the back once.
     */
    private int captures;

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = main.getFlutterEngine().getDartMessenger();
        for (String method : new String[] {"onEkycComplete", "onEkycException"}) {
            new BasicMessageChannel<>(dart, FLUTTER + method, EkycFlutterApi.Companion.getCodec())
                    .setMessageHandler((message, reply) -> {
                        System.out.println("Dart got " + method + ": " + ((List<?>) message).get(0));
                        answered = true;
                        // An empty list acknowledges the message so the sender's reply callback
                        // completes.
                        reply.reply(Collections.emptyList());
                    });
        }

        call(dart, "getPlatformVersion", null);
        // Before setupConfig the SDK is not initialized: the flow ends in onEkycException.
        call(dart, "performMyKadEkyc", null);
        drive(main, () -> answered);
        // That Ekyc, though finished, went on to ask for permissions; nobody answers.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            System.out.println("Android: a finished screen's request dropped");
        }

        EkycService service = new EkycService().start();
        try {
            call(dart, "setupConfig", Collections.singletonList(
                    new ObraRelConfig(service.url(), service.apiKey(), null, null, null, null, null)));
            // Granted before the flow starts, so checks for these permissions already pass.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Reset because the first flow already set it.
            answered = false;
            call(dart, "performAnyIdEkyc", Collections.singletonList(new EkycRequest("MYS", "ID")));
            drive(main, () -> answered);
        } finally {
            service.stop();
        }
    }

    /** Sends one host API call as Dart does and prints the reply. */
    private static void call(BinaryMessenger dart, String method, Object args) {
        new BasicMessageChannel<>(dart, HOST + method, EkycHostApi.Companion.getCodec())
                .send(args, reply -> System.out.println("Dart: " + method + " -> " + reply));
        // Idling the main looper lets the reply be printed before call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays Android until done: builds each screen the given one starts for result, drives it in
     * turn and hands its result back; meanwhile lets time pass and plays the user.
     */
    private void drive(Activity screen, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(screen.getClass().getSimpleName() + " did not finish");
            }
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            // Nothing new was started, so let time pass and act as the user.
            if (started == null) {
                playUser(screen);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            } else if (started.intent.getComponent() == null) {
                System.out.println("Android: " + started.intent.getAction() + " left unanswered");
            } else {
                Class<? extends Activity> type =
                        Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("Android: " + screen.getClass().getSimpleName() + " started " + type.getSimpleName());
                // Built from the started intent, so the child sees the extras its parent put in.
                Activity child = Robolectric.buildActivity(type, started.intent).setup().get();
                // Recursion covers screens the child starts in turn; the child counts as done once
                // it is finishing.
                drive(child, child::isFinishing);
                System.out.println("Android: " + type.getSimpleName() + " finished, result " + shadowOf(child).getResultCode());
                // Delivers the child's result code and intent to the parent, as Android would on
                // return.
                shadowOf(screen).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
        }
    }

    /**
     * The user: holds the ID card's front, then its back, to the camera and presses capture; then
     * looks straight into the camera.
     */
    private void playUser(Activity screen) {
        // Every screen other than MyKadOcr gets the straight-face image, set again on each pass.
        if (!(screen instanceof MyKadOcr)) {
            System.setProperty("ekyc.camera.image", "stubs/camera/face_straight.png");
            return;
        }
        TextView status = screen.findViewById(ViewIdRes.status_text);
        // A missing status view gives an empty prompt, which matches neither step below.
        String prompt = status == null ? "" : status.getText().toString();
        // Pairing the count with the prompt clicks once per side. For example, after the front
        // click captures is 1, so the front prompt still on screen no longer matches.
        if (captures == 0 && prompt.equals(screen.getString(StringRes.scan_mykad_front))) {
            System.setProperty("ekyc.camera.image", "stubs/camera/id_front.png");
        } else if (captures == 1 && prompt.equals(screen.getString(StringRes.scan_mykad_back))) {
            System.setProperty("ekyc.camera.image", "stubs/camera/id_back.png");
        } else {
            // The prompt is not the one the next step needs, so wait for a later pass.
            return;
        }
        captures++;
        System.out.println("User: " + prompt + " -> capture");
        screen.findViewById(ViewIdRes.capture_button).performClick();
    }
}
