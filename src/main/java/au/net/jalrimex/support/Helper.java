package au.net.jalrimex.support;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Formatting and small utilities shared by the fragments, views and client.
 */
public final class Helper {
    private Helper() {}

    /**
     * A quota amount in decimal megabytes together with the unit it is shown in: MB below 1,000 MB,
     * GB (1,000 MB each) from there on.
     */
    public static class QuotaAmount {
        private final int mMegabytes;

        /** The unit's name, "MB" or "GB". */
        public String unit;

        QuotaAmount(int megabytes) {
            mMegabytes = megabytes;
            unit = Math.abs(megabytes) >= 1000 ? "GB" : "MB";
        }

        /**
         * Shows this amount in the unit of other, so 500 MB set to the unit of 2 GB reads "0.5".
         * Returns this amount.
         */
        public QuotaAmount setUnit(QuotaAmount other) {
            unit = other.unit;
            return this;
        }

        /**
         * The value in this amount's unit without the unit: whole megabytes, or gigabytes rounded
         * to one decimal with no trailing ".0" ("2.5", "20"). The decimal mark is always ".".
         */
        public String valueString() {
            if (!"GB".equals(unit))
                return Integer.toString(mMegabytes);
            long tenths = Math.round(mMegabytes / 100.0);
            return tenths % 10 == 0 ? Long.toString(tenths / 10)
                    : String.format(Locale.US, "%.1f", tenths / 10.0);
        }

        /** The value and unit, such as "850 MB" or "2.5 GB". */
        @Override public String toString() {
            return valueString() + " " + unit;
        }
    }

    public static QuotaAmount getQuotaAmount(int megabytes) {
        return new QuotaAmount(megabytes);
    }

    /**
     * Turns "20150307" into "2015-03-07". Input that is not eight digits comes back unchanged.
     */
    public static String isoDateFromDate(String date) {
        if (date == null || !date.matches("\\d{8}"))
            return date;
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
    }

    /**
     * Reads a "yyyy-MM-dd" date, as written by isoDateFromDate, into a calendar at midnight in the
     * device's time zone. Returns null when the text is not in that form.
     */
    public static Calendar calendarFromString(String isoDate) {
        if (isoDate == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Calendar cal = new GregorianCalendar();
            cal.setTime(format.parse(isoDate));
            return cal;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The colour for a quota state from AccountModel.UsageModel.getQuotaState: negative is over,
     * 0 is warning and positive is under (also used for credit amounts).
     */
    public static int colorFromValue(Context context, int quotaState) {
        int res = quotaState < 0 ? R.color.quota_over
                : quotaState == 0 ? R.color.quota_warning : R.color.quota_under;
        return ContextCompat.getColor(context, res);
    }

    /**
     * Groups the digits of an Australian number: "0412 345 678" for mobiles, "02 9876 5432" for
     * landlines, "1300 123 456" and "1800 123 456", "13 12 34", and "9876 5432" for a local number.
     * Spaces, dashes and brackets in the input are ignored; anything else comes back unchanged.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null)
            return null;
        String d = number.replaceAll("[\\s()-]", "");
        if (d.matches("04\\d{8}|1[38]00\\d{6}"))
            return d.substring(0, 4) + " " + d.substring(4, 7) + " " + d.substring(7);
        if (d.matches("0[2378]\\d{8}"))
            return d.substring(0, 2) + " " + d.substring(2, 6) + " " + d.substring(6);
        if (d.matches("13\\d{4}"))
            return d.substring(0, 2) + " " + d.substring(2, 4) + " " + d.substring(4);
        if (d.matches("[2-9]\\d{7}"))
            return d.substring(0, 4) + " " + d.substring(4);
        return number;
    }

    /**
     * A duration for display. A single call reads as a clock, "3:05" or "1:02:03" from an hour on;
     * a total reads "12m 05s", or "1h 02m 03s" from an hour on.
     */
    public static String formatSeconds(int seconds, boolean singleCall) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (singleCall)
            return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                    : String.format(Locale.US, "%d:%02d", m, s);
        return h > 0 ? String.format(Locale.US, "%dh %02dm %02ds", h, m, s)
                : String.format(Locale.US, "%dm %02ds", m, s);
    }

    /**
     * Writes bytes to file, replacing what it held. Returns false when nothing could be written.
     */
    public static boolean writeToStream(File file, byte[] bytes) {
        if (file == null || bytes == null)
            return false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the whole of text matches regex, ignoring case. A null text never matches.
     */
    public static boolean match(String text, String regex) {
        return text != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(text).matches();
    }
}
