/*
 * Keeps the overlay state in mutable static fields, so every caller in the process reads and
 * changes the same values; it starts on the FRONT side at scale 1.
 */
package util;

/**
 * Shared state of the ID guide overlay: the side being scanned, whether each side was seen in
 * the guide box, whether the hold prompt replaces the overlay text, and the preview scale.
 */
public final class EkycSession {
    public static String currentSide = "FRONT";
    public static boolean frontInFrame;
    public static boolean backInFrame;
    public static boolean showHoldPrompt;
    public static float scaleFactor = 1f;

    private EkycSession() {
    }
}
