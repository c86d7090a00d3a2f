/*
 * Sets up each camera-screen test as a JUnit rule. It starts the EkycService test server, puts a
 * loopback HTTP relay in front of it, initialises the SDK against the relay and grants the runtime
 * permissions, then stops both after the test. The relay records request bodies, forwards them
 * with their X- headers and passes success answers through edit, so tests see what screens send
 * and can change what they get. The static helpers build screens and move the main looper on until
 * a condition holds.
 */
package com.obrarel.ekyc110;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import core.EkycSdk;
import core.ResultHolder;
import ekycservice.EkycService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test rig for the camera screens: the service stand-in behind a pass-through that keeps each
 * request body but the session's (with its "path"), and can edit the answers; the SDK initialised against it,
 * permissions granted.
 * A test rule: each test gets it started, and stopped after.
 */
public final class ScreenRig extends ExternalResource {
    public EkycService service;
    /**
     * Copy-on-write because the relay's handler thread adds entries while the test thread reads
     * and clears them.
     */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** Applied to each answer of the service that is not an error before the screens get it. */
    public volatile UnaryOperator<JsonObject> edit = UnaryOperator.identity();
    private HttpServer relay;

    @Override
    protected void before() throws Exception {
        start(new EkycService());
    }

    @Override
    protected void after() {
        stop();
    }

    public void start(EkycService service) throws Exception {
        // Kept in the field so the handler forwards to the service that start returned.
        this.service = service.start();
        // Port 0 lets the system pick a free port, which is read back below to build the SDK's
        // URL.
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonObject seen = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // The path goes only into the recorded copy; the original bytes are what gets
            // forwarded.
            seen.addProperty("path", path);
            // Session requests are left out, so a test's first recorded request is the first call
            // after the session.
            if (!path.equals("/session")) {
                requests.add(seen);
            }
            // Every request is forwarded as a POST to the same path on the service.
            HttpURLConnection to = (HttpURLConnection) new URL(this.service.url() + path).openConnection();
            to.setRequestMethod("POST");
            to.setDoOutput(true);
            // Only headers whose names start with X- are copied, each with its first value only.
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (name.startsWith("X-")) {
                    to.setRequestProperty(name, values.get(0));
                }
            });
            try (OutputStream out = to.getOutputStream()) {
                out.write(body);
            }
            int status = to.getResponseCode();
            // Error answers pass back untouched; only answers under 400 are parsed and edited.
            try (InputStream in = status < 400 ? to.getInputStream() : to.getErrorStream()) {
                byte[] answer = in.readAllBytes();
                if (status < 400) {
                    answer = edit.apply(JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject())
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
                // The length is taken from the answer after editing, which can change its size.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        relay.start();
        Application app = RuntimeEnvironment.getApplication();
        EkycSdk.init(app, "http://127.0.0.1:" + relay.getAddress().getPort(), this.service.apiKey());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears a result left by an earlier test.
        ResultHolder.save(null);
    }

    public void stop() {
        relay.stop(0);
        service.stop();
        // The system properties that tests may set are cleared so they don't reach the next test.
        System.clearProperty("ekyc.camera.image");
        System.clearProperty("ekyc.camera.video");
        System.clearProperty("ekyc.services");
    }

    /** Lets the main looper's clock run (50 ms steps) until done, at most maxMs of real time. */
    public static void waitFor(BooleanSupplier done, long maxMs) throws InterruptedException {
        // The deadline is real time: e.g. maxMs 30000 allows about 30 s however far the looper's
        // clock moves.
        long deadline = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper's clock 50 ms and runs what falls due, then sleeps 10 ms
            // so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Builds, creates, starts and resumes the screen with the given extras. */
    public static <T extends Activity> T start(Class<T> type, Intent extras) {
        // setup runs create, start, postCreate, resume and visible; the extras are copied into an
        // explicit Intent for the type.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras)).setup().get();
    }

    public static void waitFinished(Activity screen) throws InterruptedException {
        waitFor(screen::isFinishing, 30_000);
    }

    /** The stored result, parsed leniently (the screens write some keys unquoted). */
    public static JsonObject result() {
        return JsonParser.parseString(ResultHolder.getResult()).getAsJsonObject();
    }
}
