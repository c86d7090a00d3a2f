/*
 * Returns the ISO form when the input parses as a real calendar date, and the input as given
 * otherwise.
 */
package nfc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Formats the chip's MRZ dates (yyMMdd) as yyyy-MM-dd. */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDate(String mrzDate) {
        // The yy pattern places the year between 80 years before and 20 years after the current
        // date.
        SimpleDateFormat mrzFormat = new SimpleDateFormat("yyMMdd", Locale.US);
        // Without lenience, a month of 13 or a day of 32 throws instead of rolling over into the
        // next year or month.
        mrzFormat.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mrzFormat.parse(mrzDate));
        } catch (ParseException e) {
            // unknown parts of a date (e.g. "<<" for the day) are kept as the chip gives them
            return mrzDate;
        }
    }
}
