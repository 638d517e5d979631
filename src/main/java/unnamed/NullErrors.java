/*
 * Turns a message into an immediately thrown NullPointerException.
 */
package unnamed;

public abstract class NullErrors {
    public static void report(String message) {
        throw new NullPointerException(message);
    }
}
