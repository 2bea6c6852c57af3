/*
 * Converts ISO-8601 timestamps to epoch milliseconds and renders them as relative or absolute
 * text, using 0 or less to mean no time.
 */
package app.session;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class TimeFormat {

        /**
         * Locale and zone are captured once, when the class loads.
         */
        public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
        .ofPattern("dd MMM, hh:mm a", Locale.getDefault())
        .withZone(ZoneId.systemDefault());

    public static long parse(String isoTimestamp) {
        if (isoTimestamp == null || isoTimestamp.isEmpty()) return 0;
        try {
            return Instant.parse(isoTimestamp).toEpochMilli();
        } catch (Exception e) {
            try {
                // Retries with Z appended, so a timestamp without an offset is read as UTC; if
                // that also fails the result is 0.
                return Instant.parse(isoTimestamp + "Z").toEpochMilli();
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    public static String timeAgo(long timeMillis) {
        if (timeMillis <= 0) return "never";
        long diff = System.currentTimeMillis() - timeMillis;
        long secs = diff / 1000;
        if (secs < 60) return "just now";
        // Whole units truncate: 150 s gives "2 min ago" and 7200 s gives "2 h ago"; future times
        // give "just now".
        if (secs < 3600) return (secs / 60) + " min ago";
        if (secs < 86400) return (secs / 3600) + " h ago";
        return formatTimestamp(timeMillis);
    }

    public static String formatTimestamp(long timeMillis) {
        if (timeMillis <= 0) return "—";
        return DATE_FORMAT.format(Instant.ofEpochMilli(timeMillis));
    }
}
