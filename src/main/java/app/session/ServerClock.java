package app.session;

/**
 * The app's clock: the device time corrected by the offset to the last server time seen.
 */
public final class ServerClock {
    public static volatile long offset;

    public static long currentTime() {
        return System.currentTimeMillis() + offset;
    }

    /** A time TimeFormat.parse could not read (0) is no server time, and the offset stays. */
    public static void updateServerTime(long serverMillis) {
        if (serverMillis <= 0) return;
        offset = serverMillis - System.currentTimeMillis();
    }
}
