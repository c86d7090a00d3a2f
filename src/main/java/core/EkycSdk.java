/*
 * Holds static, process-wide state shared by the SDK's classes; init must run before any
 * EkycClient call, since client stays null until then.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * The SDK's shared state: the service client, the image processing size, the face picture
 * FaceMatch hands to FaceMatchDisplay, the last result and the device location for sdkInfo.
 */
public final class EkycSdk {
    /**
     * Null until init runs; ResultHolder.getSessionId checks for that.
     */
    public static EkycClient client;
    /** Longest picture side in pixels that ImageProcessor keeps (0: no scaling); the service may change it. */
    public static int processorConfig = 1600;
    public static Bitmap capturedFace;
    public static String lastResult;
    /** "latitude,longitude" of the device, "0,0" while unknown. */
    public static String location = "0,0";

    private EkycSdk() {
    }

    /**
     * Points the SDK at the eKYC service and opens a session there. The client is kept even when
     * the service refuses (it then reports not ready); the refusal is thrown.
     */
    public static void init(Context context, String baseUrl, String apiKey) throws IOException {
        client = new EkycClient(baseUrl, apiKey);
        // The app's package name serves as the session's applicationId.
        client.openSession(context.getPackageName());
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Stops at the first permission not granted; an empty array yields true.
                return false;
            }
        }
        return true;
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps the sides, so a 640x480 bitmap comes back 480x640;
        // filtering smooths other angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Returns the JSON object text with the field added (or replaced). */
    public static String appendField(String json, String key, String value) {
        // Throws when the text is not a JSON object; the value is always stored as a JSON string,
        // e.g. "3" rather than 3.
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        object.addProperty(key, value);
        return object.toString();
    }
}
