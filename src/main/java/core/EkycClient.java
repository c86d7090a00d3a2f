/*
 * Builds and sends the eKYC service calls. openSession runs first, blocking until the service
 * answers, and stores the session id, the per-type settings and the image size limit kept in
 * EkycSdk. Each upload method returns a Request whose body writer runs only when execute starts
 * its background thread, so JPEG compression, file reads and the network call all happen off the
 * caller's thread. post is shared by both paths: it adds the headers, sends the body and turns any
 * non-2xx status into an IOException.
 */
package core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import callback.ResultCallback;

/**
 * Client of the eKYC service. Every call is a JSON POST to the base URL plus the endpoint path,
 * with the headers X-Api-Key and X-Session-Id; pictures and videos travel as Base64 (pictures as
 * JPEG). A 2xx response's text goes to onSuccess; any other status goes to onError with the
 * error body's "message", and a failed connection with its exception. Requests run on their own
 * thread and their callbacks run on the main Looper.
 */
public class EkycClient {
    /**
     * Quality passed to Bitmap.compress for every uploaded picture.
     */
    static final int JPEG_QUALITY = 95;

    /** Per ID type settings from the service, e.g. {"mykad": true}: whether the back is captured too. */
    public JsonObject settings;
    private final String baseUrl;
    private final String apiKey;
    /**
     * Null until openSession succeeds; post sends it as X-Session-Id whenever it is set.
     */
    private String sessionId;

    EkycClient(String baseUrl, String apiKey) {
        // Drops one trailing slash so paths that start with a slash join cleanly: a base ending in
        // "/api/" becomes "/api", and "/session" then yields "/api/session".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
    }

    /** True once the service has opened a session for this client. */
    public boolean isReady() {
        return sessionId != null;
    }

    public String getSessionId() {
        // Callers such as ResultHolder get an empty string rather than null before a session
        // exists.
        return sessionId != null ? sessionId : "";
    }

    /**
     * POST /session {applicationId}. Runs on a worker thread and waits for it, so the caller may
     * be the main thread. Takes the session id, settings and maxImageSide from the answer.
     */
    void openSession(String applicationId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("applicationId", applicationId);
        // The POST runs on a new thread while task.get blocks the caller until it ends; Android
        // refuses network I/O on the main thread, so this split lets init be called from there.
        FutureTask<String> task = new FutureTask<>(() -> post("/session", body));
        new Thread(task).start();
        String response;
        try {
            response = task.get();
        } catch (ExecutionException e) {
            // Unwraps the worker's failure so an IOException from post, carrying the service's
            // message, reaches the caller unchanged; any other cause is wrapped.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        JsonObject answer = JsonParser.parseString(response).getAsJsonObject();
        // A missing settings object leaves the field null, replacing any earlier value.
        settings = answer.has("settings") ? answer.getAsJsonObject("settings") : null;
        if (answer.has("maxImageSide")) {
            // Replaces the scaling limit for every later ImageProcessor call; a value of 1200 caps
            // the longer side at 1200 pixels.
            EkycSdk.processorConfig = answer.get("maxImageSide").getAsInt();
        }
        // Set last, so isReady turns true only after the settings and size limit are applied; a
        // later /session call sends this id as X-Session-Id.
        sessionId = answer.get("sessionId").getAsString();
    }

    /** POST /document: one side ("FRONT"/"BACK") of an ID, or a passport page. */
    public Request uploadImage(Bitmap image, String side, boolean exportFace, String idType, String sdkInfo) {
        // The lambda runs later inside Request.run, so the bitmap is compressed on the request
        // thread and must still be usable when execute runs.
        return new Request("/document", body -> {
            describe(body, side, exportFace, idType, sdkInfo);
            body.addProperty("image", jpeg(image));
        });
    }

    /** POST /document/pair: both sides at once; the answer's data holds frontID and backID. */
    public Request uploadImagePair(Bitmap front, Bitmap back, String side, boolean exportFace, String idType, String sdkInfo) {
        // Same fields as uploadImage, with the two pictures under front and back instead of image.
        return new Request("/document/pair", body -> {
            describe(body, side, exportFace, idType, sdkInfo);
            body.addProperty("front", jpeg(front));
            body.addProperty("back", jpeg(back));
        });
    }

    /** POST /face: a selfie to match with the session's document. */
    public Request matchFace(Bitmap face, String sdkInfo) {
        // Carries only sdkInfo and the picture, with no side, idType or exportFace.
        return new Request("/face", body -> {
            body.addProperty("sdkInfo", sdkInfo);
            body.addProperty("image", jpeg(face));
        });
    }

    /** POST /liveness: frames picked from a recording, together with the recording. */
    public Request matchFace(List<Bitmap> frames, File video) {
        return new Request("/liveness", body -> {
            JsonArray images = new JsonArray();
            for (Bitmap frame : frames) {
                images.add(jpeg(frame));
            }
            body.add("frames", images);
            body.addProperty("video", file(video));
        });
    }

    /** POST /liveness: a recording. */
    public Request checkLiveness(File video, String sdkInfo) {
        return new Request("/liveness", body -> {
            body.addProperty("sdkInfo", sdkInfo);
            body.addProperty("video", file(video));
        });
    }

    /** POST /liveness: a recording; converted tells that VideoEncoder made the file. */
    public Request checkLiveness(File video, boolean exportFace, boolean converted, String sdkInfo) {
        // The liveness variants share /liveness and differ only in the flags they add; the video
        // is read when the request runs, so the file must exist until then.
        return new Request("/liveness", body -> {
            body.addProperty("sdkInfo", sdkInfo);
            body.addProperty("exportFace", exportFace);
            body.addProperty("converted", converted);
            body.addProperty("video", file(video));
        });
    }

    /** POST /liveness: a recording to check and match with the session's document. */
    public Request matchLiveness(File video, boolean exportFace, String sdkInfo) {
        return new Request("/liveness", body -> {
            body.addProperty("sdkInfo", sdkInfo);
            body.addProperty("exportFace", exportFace);
            body.addProperty("video", file(video));
        });
    }

    /** POST /nfc: the data read from a passport chip. */
    public Request submitNfcData(String documentNumber, String firstNames, String lastName, String gender, String birthDate,
                                 String expiryDate, String nationality, String issuingState, String faceImage) {
        // Values are sent as given: Gson writes a null argument as JSON null, and faceImage goes
        // out as text without further encoding.
        return new Request("/nfc", body -> {
            body.addProperty("documentNumber", documentNumber);
            body.addProperty("firstNames", firstNames);
            body.addProperty("lastName", lastName);
            body.addProperty("gender", gender);
            body.addProperty("birthDate", birthDate);
            body.addProperty("expiryDate", expiryDate);
            body.addProperty("nationality", nationality);
            body.addProperty("issuingState", issuingState);
            body.addProperty("faceImage", faceImage);
        });
    }

    /**
     * Fields shared by the single-picture and pair uploads.
     */
    private static void describe(JsonObject body, String side, boolean exportFace, String idType, String sdkInfo) {
        body.addProperty("side", side);
        body.addProperty("exportFace", exportFace);
        body.addProperty("idType", idType);
        body.addProperty("sdkInfo", sdkInfo);
    }

    private static String jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // Base64 adds a third: a 300 KB JPEG becomes a 400 KB string inside the JSON body.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String file(File file) throws IOException {
        // Reads the whole file into memory before encoding, so a 6 MB recording needs about 8 MB
        // more for its Base64 text.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    private String post(String path, JsonObject body) throws IOException {
        // Opens a new connection for each call; every path starts with a slash, matching the
        // trimmed baseUrl.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Api-Key", apiKey);
            // Left out on the first /session call, when no id exists yet.
            if (sessionId != null) {
                connection.setRequestProperty("X-Session-Id", sessionId);
            }
            // Closing the stream completes the request body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null;
            // that case reads as empty text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Any non-2xx status fails, including a 3xx read from the normal stream: a 304 with no
            // JSON message becomes "HTTP 304".
            if (status / 100 != 2) {
                throw new IOException(errorMessage(text, status));
            }
            return text;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    private static String errorMessage(String text, int status) {
        try {
            // For a body {"message":"Expired"} this returns "Expired"; a JSON object without
            // message falls through to the status text.
            JsonElement message = JsonParser.parseString(text).getAsJsonObject().get("message");
            if (message != null) {
                return message.getAsString();
            }
        } catch (RuntimeException ignored) {
            // not a JSON error body
        }
        // Also reached for an empty, non-JSON or non-object body: status 500 gives "HTTP 500".
        return "HTTP " + status;
    }

    /**
     * Writers may throw IOException because file reads happen while the body is built.
     */
    interface BodyWriter {
        void write(JsonObject body) throws IOException;
    }

    /** One service call: setCallback(..) then execute(). */
    public class Request {
        private final String path;
        private final BodyWriter writer;
        /**
         * run calls it on every outcome, so setCallback must come before execute.
         */
        private ResultCallback callback;

        Request(String path, BodyWriter writer) {
            this.path = path;
            this.writer = writer;
        }

        public Request setCallback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        public void execute() {
            // Each call starts a fresh thread and rebuilds the body, so calling execute twice
            // sends the request twice.
            new Thread(this::run).start();
        }

        private void run() {
            // Callbacks are posted to the main Looper, so UI code can use them directly.
            Handler main = new Handler(Looper.getMainLooper());
            try {
                JsonObject body = new JsonObject();
                writer.write(body);
                String response = post(path, body);
                main.post(() -> callback.onSuccess(response));
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
            }
        }
    }
}
