/*
 * Holds one-line failure and warning helpers; every method except warn throws unconditionally, so
 * a call to one never returns.
 */
package unnamed;

import android.util.Log;

/**
 * Failures throw (requirements as IllegalArgumentException, checks as IllegalStateException);
 * warn only logs.
 */
public abstract class EdgeLog {
    /**
     * fail throws IllegalArgumentException, the same as the requirement helpers.
     */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failRequirement(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * The subject is appended with no separator, e.g. "bad port " and 80 give "bad port 80".
     */
    public static void argumentErrorFor(String message, Object subject) {
        throw new IllegalArgumentException(message + subject);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Logs at warning level and returns normally.
     */
    public static void warn(String message) {
        Log.w("NvtEdge", message);
    }
}
