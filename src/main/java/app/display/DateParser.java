package app.display;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class DateParser {

    /**
     * Shared, lazily created SimpleDateFormat. SimpleDateFormat is not thread-safe, so concurrent
     * parseDate calls can corrupt each other.
     */
    private static SimpleDateFormat formatter = null;

    private static SimpleDateFormat getFormatter() {
        if (DateParser.formatter == null) {
            DateParser.formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
        }
        return DateParser.formatter;
    }

    /* This method uses SimpleDateFormat to convert an ISO8601 date string to a Calendar; returns null if parsing fails. */
    public static Calendar parseDate(String date) {
        Calendar result = GregorianCalendar.getInstance();

        // Normalise date and drop the colon of the time zone offset
        date = date.replace("Z", "+00:00");
        try {
            // Deleting the character at index 22 removes the colon of the offset, e.g.
            // "2020-01-02T03:04:05+01:00" becomes "...05+0100", which the Z pattern accepts.
            // Shorter input throws and yields null.
            date = date.substring(0, 22) + date.substring(23);
            result.setTime(DateParser.getFormatter().parse(date));
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
