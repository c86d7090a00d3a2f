/*
 * Both callbacks take the same path, so once stored, a front result and a back result cannot be
 * told apart; the class is never instantiated.
 */
package res;

import core.ResultHolder;

/**
 * Receives the upload results of a single-shot scan that runs in the background (the screen has
 * already returned "RUNNING_IN_BACKGROUND"); each result replaces the stored one in ResultHolder.
 */
public final class BackgroundResults {
    private BackgroundResults() {
    }

    public static void onFrontResult(String result) {
        ResultHolder.save(result);
    }

    public static void onBackResult(String result) {
        ResultHolder.save(result);
    }
}
