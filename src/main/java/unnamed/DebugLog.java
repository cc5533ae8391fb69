package unnamed;

/**
 * The app's debug log, on standard error; off until a caller turns it on
 */
public final class DebugLog {

    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void log(String tag, String message) {
        System.err.println(tag + ": " + message);
    }
}
