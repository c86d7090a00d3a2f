/*
 * Sends error messages to Log.e under the caller's tag; the class is never instantiated.
 */
package logging;

import android.util.Log;

/**
 * Error logging for the SDK's helpers.
 */
public final class Logger {
    private Logger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
