/*
 * The id is a handle to a raw resource, which can be opened as a stream through
 * Resources.openRawResource.
 */
package ekyc;

/**
 * Raw resources of the PassportNFC screen.
 * Each field reads the id that aapt generated in R.
 */
public final class RawRes {
    public static final int nfcGuide = R.raw.nfc_guide;

    private RawRes() {
    }
}
