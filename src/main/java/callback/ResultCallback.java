/*
 * Callback contract for eKYC requests; EkycClient.Request posts exactly one of these calls to the
 * main thread per execute.
 */
package callback;

/**
 * Receives the outcome of an eKYC service request on the main thread: the response text on
 * success, or the service's error / a failed connection.
 */
public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Exception e);
}
