/*
 * Formats millisecond timestamps into text with the device's default locale. It also holds the
 * time windows the app tests against: a day for statuses and image refreshes, and an hour for
 * deleting for everyone.
 */
package app.chat;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

/** Time texts and the time windows the app keeps (times in ms). */
public abstract class DateFormatter {

    /**
     * 24·60·60·1000 = 86,400,000 ms; the L makes the multiplication long.
     */
    public static final long DAY_MS = 24 * 60 * 60 * 1000L;
    /** A message can be deleted for everyone within this time from sending. */
    public static final long DELETE_FOR_EVERYONE_MS = 60 * 60 * 1000L;

    /** The time today, else the date. */
    public static String format(long timestamp) {
        // isToday uses the device's time zone, so a message from before local midnight shows a
        // date, not a time.
        return DateUtils.isToday(timestamp) ? formatTime(timestamp)
                : DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(timestamp));
    }

    /**
     * Short time style, in the default locale, for example hours and minutes only.
     */
    public static String formatTime(long timestamp) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }

    /**
     * Medium date with short time, for full timestamps.
     */
    public static String formatTimestamp(long timestamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp));
    }

    /** A timestamp kept as a string of ms; empty when there is none. */
    public static String formatTimestampString(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) return "";
        // The string must hold only digits of a ms value; other text makes parseLong throw
        // NumberFormatException.
        return format(Long.parseLong(timestamp));
    }

    /** "5 minutes ago" and the like. */
    public static String formatStatusTime(long timestamp) {
        // MINUTE_IN_MILLIS is the smallest unit used, so spans under a minute are not shown in
        // seconds.
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static boolean isLockExpired(long now, long lockTime, int minutes) {
        // The bound is inclusive: with minutes 5, a lock taken exactly 300,000 ms ago has expired.
        return now - lockTime >= minutes * 60 * 1000L;
    }

    /** A profile image fetched a day ago or more is fetched again. */
    public static boolean isStale(long now, long lastFetched) {
        // Inclusive as well: exactly 86,400,000 ms since the fetch counts as stale.
        return now - lastFetched >= DAY_MS;
    }

    /** Statuses last a day: the earliest timestamp still shown. */
    public static long getTimestamp() {
        // Reads the clock on each call, so the cutoff moves with time.
        return System.currentTimeMillis() - DAY_MS;
    }

    /**
     * serverTime is unboxed for the subtraction, so it must not be null.
     */
    public static boolean hasExpired(Long serverTime, long messageTime) {
        // The comparison is strict: a message sent exactly 3,600,000 ms before server time can
        // still be deleted for everyone.
        return serverTime - messageTime > DELETE_FOR_EVERYONE_MS;
    }
}
