/*
 * Gathers the string resource ids that several screens share as constants read from R, so code
 * refers to them through one class; the private constructor stops it from being instantiated.
 */
package common;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Strings shared by all screens (result status, exit dialog, progress, SDK version).
 * Each field reads the id that aapt generated in R.
 */
public final class Strings {
    public static final int exit_message = R.string.exit_message;
    public static final int exit_title = R.string.exit_title;
    public static final int processing_message = R.string.processing_message;
    public static final int sdk_version = R.string.sdk_version;
    public static final int status_canceled = R.string.status_canceled;
    public static final int status_success = R.string.status_success;

    private Strings() {
    }
}
