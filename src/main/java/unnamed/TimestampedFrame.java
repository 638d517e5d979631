/*
 * Anything that reports a single long timestamp through timestampNs.
 */
package unnamed;

public interface TimestampedFrame {
    long timestampNs();
}
