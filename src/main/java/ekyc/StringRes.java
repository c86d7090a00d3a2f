/*
 * Holds string ids rather than text, so callers resolve each one with getString when showing it,
 * in the device's locale. The private constructor keeps the class from being instantiated.
 */
package ekyc;

/**
 * Strings of the PassportNFC screen.
 * Each field reads the id that aapt generated in R.
 */
public final class StringRes {
    public static final int cancel = R.string.cancel;
    public static final int missingPassportDetails = R.string.missing_passport_details;
    public static final int nfcDisabled = R.string.nfc_disabled;
    public static final int nfcTitle = R.string.nfc_title;
    public static final int nfcUnsupported = R.string.nfc_unsupported;
    public static final int openSettings = R.string.open_settings;
    /**
     * A failed read has a title and a message as two separate ids, each resolved on its own.
     */
    public static final int readFailedMessage = R.string.read_failed_message;
    public static final int readFailedTitle = R.string.read_failed_title;
    public static final int readingChip = R.string.reading_chip;
    public static final int retry = R.string.retry;
    public static final int serviceNotConfigured = R.string.service_not_configured;

    private StringRes() {
    }
}
