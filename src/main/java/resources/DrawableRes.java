/*
 * Four separate drawable ids kept as constants; the private constructor keeps the class from being
 * instantiated.
 */
package resources;

import com.lanrovio.prepaid.redone_prepaid_app.R;

/**
 * Status icons of the FaceLivenessMatchingAuto and FaceLivenessMatchingHMS screens.
 * Each field reads the id that aapt generated in R.
 */
public final class DrawableRes {
    public static final int frame_invalid = R.drawable.frame_invalid;
    public static final int frame_valid = R.drawable.frame_valid;
    /**
     * idleIcon and promptIcon read idle_icon and prompt_icon; only the constant names use
     * camelCase.
     */
    public static final int idleIcon = R.drawable.idle_icon;
    public static final int promptIcon = R.drawable.prompt_icon;

    private DrawableRes() {
    }
}
