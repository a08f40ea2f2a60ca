package no.welraria.hrs.sar.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import no.welraria.tools.UTCOffsetGen;

/**
 * Formats times the way SARA shows them: "dd.MM.yyyy HH:mm (UTC+1)", in the default time zone.
 */
public class SaraDateFormatter {

    /**
     * The offset from UTCOffsetGen is appended after a space; this pattern gives only the local
     * date and time.
     */
    private static final String PATTERN = "dd.MM.yyyy HH:mm";

    public static String format(Date aDate) {
        // SimpleDateFormat is not thread safe, so a new one is made for each call
        return new SimpleDateFormat(PATTERN).format(aDate) + " " + UTCOffsetGen.computeOffset(aDate);
    }

    /**
     * aTime is milliseconds since the epoch.
     */
    public static String format(long aTime) {
        return format(new Date(aTime));
    }

    /**
     * Only the instant is used: the calendar's own time zone is ignored and the default zone is
     * shown.
     */
    public static String format(Calendar aCal) {
        return format(aCal.getTime());
    }
}
