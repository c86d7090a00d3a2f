/*
 * Stand-in for the eKYC service (outside code): a small HTTP server on 127.0.0.1 that answers the
 * endpoints core.EkycClient calls. Its answers are computed from the request and from a data
 * file of the documents and faces it knows (known.json beside this file, or the file named by
 * the system property ekyc.service.data). Pictures are recognised by a perceptual average hash:
 * the picture is averaged down to a 16x16 grey grid and each cell gives one bit (brighter than
 * the mean or not); a picture matches the known picture with the fewest differing bits when at
 * most "hashTolerance" of the 256 bits differ. The 8 turns and mirror images of the grid are
 * tried, so pictures rotated by the screens still match. JPEG re-encoding and scaling change few
 * bits; crops that cut away much of the picture do not match.
 */
package ekycservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Endpoints (all POST, JSON in and out; headers X-Api-Key and, after /session, X-Session-Id):
 * /session, /document, /document/pair, /face, /liveness, /nfc. Errors answer with an HTTP error
 * status and {"status":"error","code":..,"message":..}.
 */
public class EkycService {
    static final int GRID = 16;

    private final File dataFile;
    private JsonObject data;
    private final List<Known> documents = new ArrayList<>();
    private final List<Known> faces = new ArrayList<>();
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** A known picture: its data file entry and its hash grids. */
    static final class Known {
        final JsonObject entry;
        final long[][] variants;

        Known(JsonObject entry, long[][] variants) {
            this.entry = entry;
            this.variants = variants;
        }
    }

    /** Thrown to answer with an error body. */
    static final class ServiceError extends Exception {
        final int status;
        final String code;

        ServiceError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public EkycService() {
        this(System.getProperty("ekyc.service.data", "stubs/ekycservice/known.json"));
    }

    public EkycService(String dataFile) {
        this.dataFile = new File(dataFile);
    }

    /** Reads the data file, hashes its pictures and listens on a free port of 127.0.0.1. */
    public synchronized EkycService start() throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        File folder = dataFile.getAbsoluteFile().getParentFile();
        for (JsonElement e : data.getAsJsonArray("documents")) {
            documents.add(new Known(e.getAsJsonObject(), variants(read(new File(folder, e.getAsJsonObject().get("image").getAsString())))));
        }
        for (JsonElement e : data.getAsJsonArray("faces")) {
            faces.add(new Known(e.getAsJsonObject(), variants(read(new File(folder, e.getAsJsonObject().get("image").getAsString())))));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ekyc-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The API key the data file accepts. */
    public String apiKey() {
        return data.get("apiKey").getAsString();
    }

    private static BufferedImage read(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("not a picture: " + file);
        }
        return image;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            answer = answer(exchange);
        } catch (ServiceError e) {
            status = e.status;
            answer = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error("BAD_REQUEST", "Malformed request: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "error");
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private JsonObject answer(HttpExchange exchange) throws IOException, ServiceError {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new ServiceError(405, "METHOD_NOT_ALLOWED", "Only POST is served");
        }
        if (!apiKey().equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            throw new ServiceError(401, "INVALID_API_KEY", "Invalid API key");
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (path.equals("/session")) {
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, ConcurrentHashMap.newKeySet());
            JsonObject session = new JsonObject();
            session.addProperty("status", "success");
            session.addProperty("sessionId", sessionId);
            session.add("settings", data.get("settings"));
            session.add("maxImageSide", data.get("maxImageSide"));
            return session;
        }
        String sessionId = exchange.getRequestHeaders().getFirst("X-Session-Id");
        Set<String> persons = sessionId == null ? null : sessions.get(sessionId);
        if (persons == null) {
            throw new ServiceError(401, "INVALID_SESSION", "Unknown session");
        }
        JsonObject result;
        switch (path) {
            case "/document":
                result = document(request, "image", str(request, "side"), persons);
                break;
            case "/document/pair":
                result = new JsonObject();
                result.add("frontID", document(request, "front", "FRONT", persons));
                result.add("backID", document(request, "back", "BACK", persons));
                break;
            case "/face":
            case "/liveness":
                result = faces(request, persons);
                break;
            case "/nfc":
                result = nfc(request, persons);
                break;
            default:
                throw new ServiceError(404, "UNKNOWN_ENDPOINT", "No endpoint " + path);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.addProperty("code", "0");
        answer.addProperty("message", "SUCCESS");
        if (path.equals("/nfc")) {
            answer.addProperty("response_message", "success");
        }
        answer.addProperty("sessionId", sessionId);
        answer.add("data", result);
        return answer;
    }

    private static String str(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static byte[] upload(String base64) throws ServiceError {
        byte[] bytes = base64 == null || base64.isEmpty() ? new byte[0] : Base64.getDecoder().decode(base64);
        if (bytes.length == 0) {
            throw new ServiceError(400, "EMPTY_UPLOAD", "Empty upload");
        }
        return bytes;
    }

    private static BufferedImage picture(byte[] bytes) throws ServiceError {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                return image;
            }
        } catch (IOException ignored) {
            // answered below
        }
        throw new ServiceError(422, "UNREADABLE_IMAGE", "The picture cannot be read");
    }

    /** Recognises an ID side or passport page and answers its data. */
    private JsonObject document(JsonObject request, String field, String side, Set<String> persons) throws ServiceError {
        BufferedImage image = picture(upload(str(request, field)));
        Known known = best(documents, variants(image));
        if (known == null) {
            throw new ServiceError(422, "UNKNOWN_DOCUMENT", "Document not recognised");
        }
        JsonObject entry = known.entry;
        String idType = str(request, "idType");
        if (!str(entry, "idType").equalsIgnoreCase(idType)) {
            throw new ServiceError(422, "WRONG_DOCUMENT_TYPE", "The document is not of type " + idType);
        }
        JsonObject result;
        if (entry.has("mrz")) {
            result = passport(entry.getAsJsonArray("mrz"));
        } else {
            if (!str(entry, "side").equalsIgnoreCase(side)) {
                throw new ServiceError(422, "WRONG_SIDE", "The picture does not show the " + side + " side");
            }
            result = idSide(entry);
        }
        if (entry.has("person")) {
            persons.add(str(entry, "person"));
        }
        return result;
    }

    /** Fields of an ID side; MyKad numbers (YYMMDD-PB-###G) give birth date, gender and validity. */
    private static JsonObject idSide(JsonObject entry) {
        JsonObject result = entry.getAsJsonObject("fields").deepCopy();
        String number = str(result, "idNumber");
        result.addProperty("side", str(entry, "side"));
        if (str(entry, "idType").equalsIgnoreCase("mykad")) {
            Matcher m = Pattern.compile("^(\\d{6})-(\\d{2})-(\\d{4})").matcher(number);
            JsonObject birth = m.find() ? date(m.group(1), false) : null;
            result.addProperty("isValid", birth != null);
            if (birth != null && entry.get("side").getAsString().equalsIgnoreCase("FRONT")) {
                result.add("birthDate", birth);
                result.addProperty("gender", (m.group(3).charAt(3) - '0') % 2 == 1 ? "MALE" : "FEMALE");
            }
        } else {
            boolean valid = !number.isEmpty();
            if (result.has("expiryDate")) {
                valid &= LocalDate.parse(str(result, "expiryDate")).isAfter(LocalDate.now());
            }
            result.addProperty("isValid", valid);
        }
        return result;
    }

    /** Reads a TD3 machine readable zone (two lines of 44) and checks its check digits. */
    private static JsonObject passport(JsonArray mrz) {
        String l1 = mrz.get(0).getAsString();
        String l2 = mrz.get(1).getAsString();
        String[] names = l1.substring(5).split("<<", 2);
        JsonObject result = new JsonObject();
        result.addProperty("documentType", l1.substring(0, 2).replace("<", ""));
        result.addProperty("issuingCountry", l1.substring(2, 5).replace("<", ""));
        result.addProperty("surname", names[0].replace("<", " ").trim());
        result.addProperty("givenNames", names.length > 1 ? names[1].replace("<", " ").trim() : "");
        result.addProperty("passportNumber", l2.substring(0, 9).replace("<", ""));
        result.addProperty("nationality", l2.substring(10, 13).replace("<", ""));
        result.add("birthDate", date(l2.substring(13, 19), false));
        result.addProperty("gender", l2.charAt(20) == 'M' ? "MALE" : l2.charAt(20) == 'F' ? "FEMALE" : "UNSPECIFIED");
        result.add("expiryDate", date(l2.substring(21, 27), true));
        result.addProperty("personalNumber", l2.substring(28, 42).replace("<", ""));
        boolean valid = check(l2.substring(0, 9), l2.charAt(9)) && check(l2.substring(13, 19), l2.charAt(19))
                && check(l2.substring(21, 27), l2.charAt(27)) && check(l2.substring(28, 42), l2.charAt(42))
                && check(l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43), l2.charAt(43));
        result.addProperty("validCheckDigits", valid);
        result.addProperty("mrz", l1 + "\n" + l2);
        return result;
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; digits, A=10..Z=35, '<'=0. */
    static boolean check(String field, char digit) {
        int sum = 0;
        int[] weights = {7, 3, 1};
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            int v = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += v * weights[i % 3];
        }
        return (char) ('0' + sum % 10) == digit;
    }

    /** YYMMDD as {originalString, day, month, year}, or null when it is no date. */
    private static JsonObject date(String yymmdd, boolean future) {
        try {
            int yy = Integer.parseInt(yymmdd.substring(0, 2));
            int century = !future && yy > LocalDate.now().getYear() % 100 ? 1900 : 2000;
            LocalDate d = LocalDate.of(century + yy, Integer.parseInt(yymmdd.substring(2, 4)), Integer.parseInt(yymmdd.substring(4, 6)));
            JsonObject date = new JsonObject();
            date.addProperty("originalString", yymmdd);
            date.addProperty("day", d.getDayOfMonth());
            date.addProperty("month", d.getMonthValue());
            date.addProperty("year", d.getYear());
            return date;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Face match and liveness over the pictures sent ("image", "frames") and the JPEG frames found
     * in the recording ("video", e.g. core.VideoEncoder's Motion JPEG MP4). The face is the known
     * face most frames show; it matches when a document of the same person was recognised in this
     * session. Liveness needs a known face in at least "livenessFrames" frames. Acceptance: 1 when
     * both hold and the best frame differs in at most "acceptTolerance" bits, 2 (pending review)
     * when both hold otherwise, 0 else.
     */
    private JsonObject faces(JsonObject request, Set<String> persons) throws ServiceError {
        List<BufferedImage> frames = new ArrayList<>();
        boolean sent = false;
        if (request.has("image")) {
            frames.add(picture(upload(str(request, "image"))));
            sent = true;
        }
        if (request.has("frames")) {
            for (JsonElement e : request.getAsJsonArray("frames")) {
                frames.add(picture(upload(e.getAsString())));
                sent = true;
            }
        }
        if (request.has("video")) {
            frames.addAll(jpegFrames(upload(str(request, "video"))));
            sent = true;
        }
        if (!sent) {
            throw new ServiceError(400, "EMPTY_UPLOAD", "Empty upload");
        }
        if (frames.isEmpty()) {
            throw new ServiceError(422, "NO_FRAMES", "No readable frame in the recording");
        }
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Integer> bestDistance = new HashMap<>();
        for (BufferedImage frame : frames) {
            long[][] v = variants(frame);
            Known face = best(faces, v);
            if (face != null) {
                String person = str(face.entry, "person");
                counts.merge(person, 1, Integer::sum);
                bestDistance.merge(person, distance(face, v), Math::min);
            }
        }
        String person = null;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (person == null || e.getValue() > counts.get(person)) {
                person = e.getKey();
            }
        }
        int seen = person == null ? 0 : counts.get(person);
        boolean match = person != null && persons.contains(person);
        boolean live = seen >= data.get("livenessFrames").getAsInt();
        int distance = person == null ? GRID * GRID : bestDistance.get(person);
        JsonObject result = new JsonObject();
        result.addProperty("faceIsMatch", match);
        result.addProperty("livenessDetected", live);
        result.addProperty("similarity", Math.round(1000.0 * (GRID * GRID - distance) / (GRID * GRID)) / 1000.0);
        result.addProperty("framesChecked", frames.size());
        result.addProperty("framesWithFace", seen);
        result.addProperty("ekycAcceptanceStatus", match && live ? (distance <= data.get("acceptTolerance").getAsInt() ? 1 : 2) : 0);
        return result;
    }

    /** Each JPEG (from its FF D8 FF start to the next FF D9 end) in the bytes that decodes. */
    static List<BufferedImage> jpegFrames(byte[] bytes) {
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 0; i + 3 < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xD8 && (bytes[i + 2] & 0xFF) == 0xFF) {
                int end = i + 2;
                while (end + 1 < bytes.length && !((bytes[end] & 0xFF) == 0xFF && (bytes[end + 1] & 0xFF) == 0xD9)) {
                    end++;
                }
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes, i, end + 2 - i));
                    if (image != null) {
                        frames.add(image);
                    }
                } catch (IOException ignored) {
                    // not a picture after all
                }
                i = end + 1;
            }
        }
        return frames;
    }

    /** Checks the chip data against the passports it knows (by passport number). */
    private JsonObject nfc(JsonObject request, Set<String> persons) throws ServiceError {
        String number = str(request, "documentNumber").replace("<", "").trim();
        if (number.isEmpty()) {
            throw new ServiceError(400, "EMPTY_UPLOAD", "Empty upload");
        }
        for (Known known : documents) {
            if (known.entry.has("mrz")) {
                JsonObject passport = passport(known.entry.getAsJsonArray("mrz"));
                if (str(passport, "passportNumber").equalsIgnoreCase(number)) {
                    if (known.entry.has("person")) {
                        persons.add(str(known.entry, "person"));
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("documentNumber", number);
                    result.addProperty("lastNameMatches", str(passport, "surname").equalsIgnoreCase(str(request, "lastName").trim()));
                    result.addProperty("faceImageReceived", !str(request, "faceImage").isEmpty());
                    return result;
                }
            }
        }
        throw new ServiceError(422, "UNKNOWN_DOCUMENT", "Passport " + number + " not recognised");
    }

    private Known best(List<Known> known, long[][] v) {
        Known best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Known k : known) {
            int d = distance(k, v);
            if (d < bestDistance) {
                best = k;
                bestDistance = d;
            }
        }
        return bestDistance <= data.get("hashTolerance").getAsInt() ? best : null;
    }

    /** Fewest differing bits between the picture's upright grid and any variant of the known one. */
    private static int distance(Known known, long[][] v) {
        int min = Integer.MAX_VALUE;
        for (long[] k : known.variants) {
            int d = 0;
            for (int i = 0; i < k.length; i++) {
                d += Long.bitCount(k[i] ^ v[0][i]);
            }
            min = Math.min(min, d);
        }
        return min;
    }

    /** The hash of the picture in its 4 turns, each also mirrored; index 0 is the picture as is. */
    static long[][] variants(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        double[] cells = new double[GRID * GRID];
        int[] count = new int[GRID * GRID];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, row, 0, w);
            int cy = y * GRID / h;
            for (int x = 0; x < w; x++) {
                int rgb = row[x];
                int cell = cy * GRID + x * GRID / w;
                cells[cell] += 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
                count[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= Math.max(1, count[i]);
            mean += cells[i] / cells.length;
        }
        long[][] variants = new long[8][];
        for (int v = 0; v < 8; v++) {
            long[] bits = new long[GRID * GRID / 64];
            for (int y = 0; y < GRID; y++) {
                for (int x = 0; x < GRID; x++) {
                    int sx = x;
                    int sy = y;
                    for (int t = 0; t < v % 4; t++) {
                        int tmp = sx;
                        sx = GRID - 1 - sy;
                        sy = tmp;
                    }
                    if (v >= 4) {
                        sx = GRID - 1 - sx;
                    }
                    if (cells[sy * GRID + sx] > mean) {
                        int bit = y * GRID + x;
                        bits[bit / 64] |= 1L << (bit % 64);
                    }
                }
            }
            variants[v] = bits;
        }
        return variants;
    }
}
