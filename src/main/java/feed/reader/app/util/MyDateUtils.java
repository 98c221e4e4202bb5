package feed.reader.app.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates as the feeds and APIs give them: ISO 8601 (WordPress, Blogger, Atom, YouTube) and RFC 822
 * (RSS).
 */
public class MyDateUtils {

    /**
     * How far before now an entry without a usable date is placed.
     */
    private static final int NUM_MINUTES = 60;

    private static final String[] PATTERNS_WITH_ZONE = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm zzz",
            "dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
    };

    private static final String[] PATTERNS_WITHOUT_ZONE = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
    };

    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private MyDateUtils() {
    }

    /**
     * Milliseconds since the epoch, or 0 when the text is no date. A date without a zone is read
     * in UTC when isUtc is set, else in the device's zone.
     */
    public static long parseTimestampToMillis(String date, boolean isUtc) {
        if (TextUtils.isEmpty(date)) return 0;
        String text = date.trim();
        for (String pattern : PATTERNS_WITH_ZONE) {
            Date parsed = parse(text, pattern, null);
            if (parsed != null) return parsed.getTime();
        }
        TimeZone zone = isUtc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        for (String pattern : PATTERNS_WITHOUT_ZONE) {
            Date parsed = parse(text, pattern, zone);
            if (parsed != null) return parsed.getTime();
        }
        return 0;
    }

    private static Date parse(String text, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        if (zone != null) format.setTimeZone(zone);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(text, position);
        return position.getIndex() == text.length() ? parsed : null;
    }

    /**
     * The time NUM_MINUTES before now: the sort time of an entry without a date.
     */
    public static long getCurrentTimeMillisMinusNumMinutes() {
        return System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(NUM_MINUTES);
    }

    /**
     * The date for display in the device's locale, or "" when the text is no date.
     */
    public static String parseTimestampToString(String date) {
        long millis = parseTimestampToMillis(date, false);
        if (millis == 0) return "";
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * An ISO 8601 duration as a clock: "PT1M5S" gives "01:05", "PT1H2M3S" gives "01:02:03";
     * "" when the text is no duration.
     */
    public static String formatDuration(String iso8601) {
        if (TextUtils.isEmpty(iso8601)) return "";
        Matcher m = DURATION.matcher(iso8601.trim());
        if (!m.matches()) return "";
        long hours = number(m.group(1)) * 24 + number(m.group(2));
        long minutes = number(m.group(3));
        long seconds = number(m.group(4));
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private static long number(String group) {
        return group == null ? 0 : Long.parseLong(group);
    }
}
