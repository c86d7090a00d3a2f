/*
 * VideoEncoder.encode calls onResult to report how each run ended.
 */
package core;

/**
 * Told how a VideoEncoder run ended: "success", or the reason it failed.
 */
public interface EncodeCallback {
    void onResult(String result);
}
