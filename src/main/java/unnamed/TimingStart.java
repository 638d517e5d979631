/*
 * An immutable holder for one long timestamp.
 */
package unnamed;

public final class TimingStart {
    public final long timestampNs;

    public TimingStart(long timestampNs) {
        this.timestampNs = timestampNs;
    }
}
