package app.session;

/**
 * The app's clock: the device time corrected by the offset to the last server time seen.
 */
public final class SessionPrefs {
    public static volatile long offset;

    public static long currentTime() {
        return System.currentTimeMillis() + offset;
    }

    public static void updateServerTime(long serverMillis) {
        offset = serverMillis - System.currentTimeMillis();
    }
}
