/*
 * Supplies two shared state markers and wraps any value, storing NullPlaceholder.INSTANCE in place
 * of null.
 */
package unnamed;

public abstract class Sentinels {
    public static final Sentinel pendingState = new Sentinel("PENDING", 1);
    public static final Sentinel noneState = new Sentinel("NONE", 1);

    public static final NullableValue wrapValue(final Object value) {
        return new NullableValue(value == null ? NullPlaceholder.INSTANCE : value);
    }
}
