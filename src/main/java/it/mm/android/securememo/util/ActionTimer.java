package it.mm.android.securememo.util;

/**
 * Static session timer shared by every screen. The session stays valid while less than the
 * timeout has passed since the last recorded action.
 */
public class ActionTimer {

    private static long timeoutMillis = 5 * 60 * 1000L;
    private static long lastAction = System.currentTimeMillis();

    /**
     * Sets the session length in minutes, as read from the "sessionExpiration" preference.
     */
    public static void setTimeout(int minutes) {
        timeoutMillis = minutes * 60 * 1000L;
    }

    public static void setLastAction(long millis) {
        lastAction = millis;
    }

    public static boolean isSessionValid() {
        return System.currentTimeMillis() - lastAction < timeoutMillis;
    }
}
